/*
 * Runs real network round trips between two boards. Class setup starts a signalling server that
 * allows two members per room and an account server, points the clients at them through system
 * properties, and clears cached account clients by reflection; class teardown restores the
 * properties and clears the clients again. Before each test, a second board is built and the first
 * board's user is registered and logged in with a new phone number. For these account calls,
 * RxJava's io scheduler runs inline so they finish on the test thread. Room calls answer through
 * socket listeners, which create and join turn into blocking-queue polls with a 20-second limit.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.user.BooleanResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.socket.emitter.Emitter;
import standin.AccountServer;
import standin.SignalServer;

/**
 * Meetings as the drawing screen runs them: the board (pm) opens a room with a password, a second
 * board joins it through its PanelNetManager against the signalling and account stand-ins, and
 * what one draws reaches the other.
 */
public class MeetingTest extends BoardTestBase {
    /**
     * Shared by all tests in the class and started once in startServers.
     */
    private static SignalServer signal;
    private static AccountServer accounts;
    /**
     * Counter that gives each test a phone number not yet registered on this class's account
     * server.
     */
    private static int phones;
    /** The servers other test classes pointed the clients at (StandIns sets them once per JVM). */
    private static String signalBefore, usersBefore;

    private PanelManager pm2;

    @BeforeClass
    public static void startServers() throws Exception {
        signalBefore = System.getProperty("obtenor.signal.url");
        usersBefore = System.getProperty("draw.user.server");
        // The 2 is what makes a third member get RESULT_FULL in the password test.
        signal = new SignalServer(2);
        signal.start();
        System.setProperty("obtenor.signal.url", signal.getUrl());
        accounts = AccountServer.start();
        System.setProperty("draw.user.server", accounts.url());
        // Without this, a client built by an earlier test class for another server URL would be
        // reused.
        forgetAccountClient();
    }

    /** Boards made by other tests built the account client for another server: the next is built anew. */
    private static void forgetAccountClient() throws Exception {
        for (String[] field : new String[][]{{"com.obtenor.paint.PanelUserManager", "instance"},
                {"com.obtenor.paint.network.UserServiceImpl", "userService"}}) {
            // Each pair names a class and one of its static fields, and setting the field to null
            // drops the cached instance. A missing class or field throws.
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @AfterClass
    public static void stopServers() throws Exception {
        signal.stop();
        accounts.stop();
        restore("obtenor.signal.url", signalBefore);
        restore("draw.user.server", usersBefore);
        forgetAccountClient();
    }

    private static void restore(String key, String value) {
        // A property that was unset before is cleared, because System.setProperty rejects a null
        // value.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    @Before
    public void secondBoardAndUser() throws Exception {
        pm2 = board(Robolectric.buildActivity(Activity.class).setup().get());
        // the owner is signed in: the account server counts the room's time on its package
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        PanelUserManager users = pm.getPanelUserManager();
        // "139" followed by the counter padded to eight digits, so the first test uses
        // 13900000001.
        String phone = String.format("139%08d", ++phones);
        TestObserver<BooleanResult> sent = users.sendSmsCaptcha(phone).test();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.values().get(0).isResult());
        // lastCode reads the captcha the account server issued to this phone.
        assertTrue(users.register(phone, "secret1", accounts.lastCode(phone)));
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        users.login(phone, "secret1", loggedIn::set);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before the login assertion, so a failed login does not leave the scheduler
        // replaced for later tests.
        RxJavaPlugins.reset();
        assertEquals(Boolean.TRUE, loggedIn.get());
    }

    @After
    public void leave() {
        // Both net managers are destroyed before pm2 is freed; pm itself is freed afterwards by
        // tearDownBoard.
        pm.getPanelNetManager().destroy();
        pm2.getPanelNetManager().destroy();
        pm2.free();
    }

    @Test
    public void roomIsOpenedAndJoinedOnlyWithItsPassword() throws Exception {
        String room = create("pw1");
        assertTrue(pm.isInRoom());
        assertTrue(pm.getPanelNetManager().isRoomOwner());
        assertEquals("pw1", pm.getPanelNetManager().getRoomPassword());
        assertTrue(signal.getRooms().contains(room));
        // Time accounting is asynchronous, so await polls until the room has at least one recorded
        // minute.
        assertTrue(await(() -> accounts.roomMinutes(room) >= 1));

        PanelNetManager net2 = pm2.getPanelNetManager();
        assertEquals(PanelNetManager.RESULT_WRONG_PASSWORD, join(net2, room, "pw2"));
        // A room name "1", which was never created, answers RESULT_NO_ROOM.
        assertEquals(PanelNetManager.RESULT_NO_ROOM, join(net2, "1", "pw1"));
        assertFalse(pm2.isInRoom());
        assertEquals(PanelNetManager.RESULT_OK, join(net2, room, "pw1"));
        assertTrue(pm2.isInRoom());
        assertFalse(net2.isRoomOwner());
        assertEquals(room, net2.getRoomName());
        assertEquals(2, signal.getMemberNames(room).size());

        // two members fill this server's rooms: a third board is refused
        PanelManager pm3 = new PanelManager(activity, true);
        assertEquals(PanelNetManager.RESULT_FULL, join(pm3.getPanelNetManager(), room, "pw1"));
        assertFalse(pm3.isInRoom());
        pm3.getPanelNetManager().destroy();
    }

    @Test
    public void strokeReachesTheOtherBoard() throws Exception {
        // The room has an empty password, and the join below with "any" is expected to succeed.
        String room = create("");
        assertEquals(PanelNetManager.RESULT_OK, join(pm2.getPanelNetManager(), room, "any"));

        stroke(100, 100, 150, 120, 200, 140, 250, 160);
        assertEquals(1, materials().size());
        Material drawn = materials().get(0);
        // The stroke travels through the signalling server, so the second board is polled until it
        // arrives.
        assertTrue(await(() -> pm2.getMaterials().size() == 1));
        Material received = pm2.getMaterials().get(0);
        assertTrue(received instanceof Pen);
        // drawn where the member drew it
        assertTrue(android.graphics.Rect.intersects(drawn.rect(), received.rect()));
    }

    @Test
    public void memberLeavesThenTheOwnerClosesTheRoom() throws Exception {
        String room = create("pw1");
        PanelNetManager net2 = pm2.getPanelNetManager();
        assertEquals(PanelNetManager.RESULT_OK, join(net2, room, "pw1"));
        // the owner's board registers the room on the account server after the signalling answer
        assertTrue(await(() -> accounts.roomOpen(room)));

        BlockingQueue<Object> left = new ArrayBlockingQueue<>(1);
        // The listener queues the leave answer, and the poll blocks up to 20 seconds for it.
        net2.leaveRoom(args -> left.add(args[0]));
        assertNotNull(left.poll(20, TimeUnit.SECONDS));
        assertFalse(pm2.isInRoom());
        assertEquals(1, signal.getMemberNames(room).size());
        // A member leaving keeps the room open on the account server.
        assertTrue(accounts.roomOpen(room));

        assertEquals(PanelNetManager.RESULT_OK, join(net2, room, "pw1"));
        // The owner's leave answer is ignored; the outcome is polled below instead.
        pm.getPanelNetManager().leaveRoom(args -> { });
        // the owner's leaving closes the room for everyone, on the account server too
        assertTrue(await(() -> !pm.isInRoom() && !pm2.isInRoom()));
        assertFalse(signal.getRooms().contains(room));
        assertTrue(await(() -> !accounts.roomOpen(room)));
    }

    private String create(String password) throws Exception {
        BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(1);
        // createRoom must report true, and its answer arrives later on the listener.
        assertTrue(pm.getPanelNetManager().createRoom(password, answerTo(answer)));
        JSONObject created = answer.poll(20, TimeUnit.SECONDS);
        assertNotNull(created);
        assertEquals(PanelNetManager.RESULT_OK, created.getInt("result"));
        return created.getString("room");
    }

    private static int join(PanelNetManager net, String room, String password) throws Exception {
        BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(1);
        // Besides returning the result code, this checks that the answer names the requested room.
        assertTrue(net.joinRoom(room, password, answerTo(answer)));
        JSONObject joined = answer.poll(20, TimeUnit.SECONDS);
        assertNotNull(joined);
        assertEquals(room, joined.getString("room"));
        return joined.getInt("result");
    }

    private static Emitter.Listener answerTo(BlockingQueue<JSONObject> queue) {
        // The answer's first argument is queued as a JSONObject.
        return args -> queue.add((JSONObject) args[0]);
    }

    /** Another member's board, set up as BoardTestBase sets up pm. */
    private static PanelManager board(Activity activity) {
        // Set up with fewer settings than BoardTestBase: the pen width is a plain 3 with no
        // density scaling, and no eraser sizes are set.
        PanelManager board = new PanelManager()
                .setDefaultBackgroundColor(Color.WHITE)
                .setPhone(true)
                .setEnableOffice(false)
                .create(activity, true);
        PanelView view = new PanelView(activity, board);
        FrameLayout host = new FrameLayout(activity);
        host.addView(view, new FrameLayout.LayoutParams(W, H));
        activity.setContentView(host);
        board.setContext(activity);
        board.setBoard(view);
        board.init(view.getHolder(), W, H);
        board.setPenWidth(3);
        board.setPenColor(Color.BLACK);
        board.restoreNote(board.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath);
        return board;
    }
}
