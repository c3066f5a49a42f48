/*
 * Signs a new user in before each test. It then drives meetings through the drawing screen's side
 * menu and its meeting forms, while a second board in the same process creates, joins or leaves
 * rooms through its own network manager. The drawing screen's side is read from its
 * PanelNetManager, and the account server is checked for open rooms and counted minutes. Network
 * callbacks arrive off the test thread, so their answers pass through one-slot blocking queues.
 * Screen-side waits go through until, which settles the host again and again until a condition
 * holds or twenty seconds pass.
 */
package com.obtenor.draw

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.britefen.user.mobile.activity.MeetingDetailsActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.PanelUserManager
import com.obtenor.paint.PanelView
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.gson.NoteInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Meetings from the drawing screen, as a signed-in user runs them from the side menu's video
 * meeting screen, against the signalling and account stand-ins. The other member is a second
 * board (its own PanelManager and PanelNetManager) in the same process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class MeetingScreenTest {

    private lateinit var s: PadScreen
    private lateinit var other: PanelManager
    private lateinit var otherView: PanelView
    /**
     * Read on each access, so it always gives what StandIns.accounts holds at that moment.
     */
    private val accounts get() = StandIns.accounts
    private val net: PanelNetManager get() = s.pm.panelNetManager

    @Before
    fun signInOnTheDrawingScreen() {
        s = PadScreen()
        val users: PanelUserManager = s.pm.panelUserManager
        // An eleven-digit number starting with 13, random so repeated runs register new users:
        // nextInt(900000000) gives 0 to 899999999, so the tail runs from 100000000 to 999999999,
        // and 0 yields 13100000000.
        val phone = "13" + (100000000 + Random.nextInt(900000000))
        users.sendSmsCaptchaNoCheck(phone).subscribe()
        // The code sent by SMS is read back from the account server; register needs it, so it must
        // be there before the next line.
        until("the code sent") { accounts.lastCode(phone) != null }
        assertTrue(users.register(phone, "secret1", accounts.lastCode(phone)))
        // The login callback is ignored; the wait below polls isLogin instead.
        users.login(phone, "secret1") {}
        until("signed in") { users.isLogin }
        other = board()
    }

    @After
    fun leave() {
        // The other board's network is torn down before its engine is freed, and both happen
        // before the host's activities close.
        other.panelNetManager.destroy()
        other.free()
        s.host.finishAll()
    }

    private fun until(what: String, done: () -> Boolean) {
        // A wall-clock deadline of 20 seconds, checked after each failed poll; each poll settles
        // the host twice so posted work and callbacks can run.
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
            s.host.settle(2)
        }
    }

    /** The side menu's video meeting, then its create or join form filled in and confirmed. */
    private fun meeting(form: String, vararg fields: Pair<String, String>) {
        val details = meetingScreen()
        // Opens the create or join form by its view name.
        s.click(form)
        // the create and join forms hold fields of the same ids: the shown form's
        val shown = details.findViewById<View>(details.resources.getIdentifier(form + "_layout", "id", details.packageName))
        // Each pair is a field's id name and the text typed into it, looked up inside the shown
        // form only.
        for ((id, text) in fields) shown.findViewById<EditText>(details.resources.getIdentifier(id, "id", details.packageName)).setText(text)
        s.host.click(shown.findViewById<View>(R.id.confirm))
        // Confirming must finish the meeting screen; its result is then delivered by hand below.
        assertTrue(details.isFinishing)
        // Android hands the meeting screen's result to the drawing screen that asked for it
        shadowOf(s.pad).receiveResult(s.host.started.last(), shadowOf(details).resultCode, shadowOf(details).resultIntent)
        s.host.settle()
    }

    private fun meetingScreen(): MeetingDetailsActivity {
        s.click("left_menu_view")
        val decor = s.pad.window.decorView
        // An off-screen canvas the size of the window, drawn into on each poll as a frame would
        // be, until the menu's meeting item exists.
        val frame = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        until("the side menu open") {
            decor.draw(frame)
            s.host.findView("video_meeting_layout") != null
        }
        s.click("video_meeting_layout")
        // The click started the meeting screen, which is now the host's top activity.
        return s.host.top as MeetingDetailsActivity
    }

    private fun text(id: String) = (s.view(id) as TextView).text.toString()

    /** The drawing screen opens a room with this password; its number as the screen shows it. */
    private fun create(password: String): String {
        meeting("create_meeting", "meeting_password" to password)
        // Waits for both the engine's room state and the room number view, since the number is
        // read from that view.
        until("in the room") { s.pm.isInRoom && s.host.findView("room_id") != null }
        return text("room_id")
    }

    /** The other board's join (or create, room null) and the signalling server's answer. */
    private fun otherEnters(room: String?, password: String): Int {
        val answer = ArrayBlockingQueue<JSONObject>(1)
        val otherNet = other.panelNetManager
        // createRoom and joinRoom must return true for the request to go out; the callback's first
        // argument is the server's JSON answer, queued for the test thread.
        assertTrue(if (room == null) otherNet.createRoom(password) { answer.add(it[0] as JSONObject) }
            else otherNet.joinRoom(room, password) { answer.add(it[0] as JSONObject) })
        // Blocks for up to 20 seconds; the !! turns a missing answer into a failure.
        val result = answer.poll(20, TimeUnit.SECONDS)!!
        // For a create, the room number is returned and the result field must be 0; for a join,
        // the raw result code is returned for comparison with the RESULT_ constants.
        return if (room == null) result.getString("room").toInt().also { assertEquals(0, result.getInt("result")) }
            else result.getInt("result")
    }

    @Test
    fun aRoomIsCreatedWithAPasswordAndItsTimeCounted() {
        val room = create("pw1")
        assertTrue(net.isRoomOwner)
        assertEquals("pw1", text("room_password"))
        // Polls until the account server both lists the room and has counted at least one minute
        // for it.
        until("the room on the account server, its time counted") { accounts.roomOpen(room) && accounts.roomMinutes(room) >= 1 }
        // A wrong password is refused before the right one is accepted, both for the same room
        // number.
        assertEquals(PanelNetManager.RESULT_WRONG_PASSWORD, otherEnters(room, "pw2"))
        assertEquals(PanelNetManager.RESULT_OK, otherEnters(room, "pw1"))
        // Two entries in the member views and two video tiles, one for each member.
        until("both members' video tiles") { net.mUserViews.size == 2 && net.mWebRtcView.childCount == 2 }

        // in a room, the meeting screen offers neither another room nor a join
        meetingScreen()
        assertTrue(s.host.findView("create_meeting") == null && s.host.findView("join_meeting") == null)
    }

    @Test
    fun aRoomIsNotCreatedWithoutTheMeetingServer() {
        val url = System.getProperty("obtenor.signal.url")
        // ServerSocket(0) takes a free port and use closes it again, so the address points at a
        // port nothing listens on and the create request cannot connect.
        System.setProperty("obtenor.signal.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
        try {
            meeting("create_meeting", "meeting_password" to "pw1")
            until("refused") { ShadowToast.showedToast(s.pad.getString(R.string.failed_to_create_room)) }
            assertFalse(s.pm.isInRoom)
        } finally {
            // Restored in finally so later tests in the process see the original server address.
            System.setProperty("obtenor.signal.url", url)
        }
    }

    @Test
    fun aRoomIsJoinedOnlyWithItsPassword() {
        // The other board creates the room; its number comes back as an Int and is turned into the
        // text the join form takes.
        val room = otherEnters(null, "pw1").toString()
        meeting("join_meeting", "meeting_id" to room, "meeting_password" to "pw2")
        until("refused") { ShadowToast.showedToast(s.pad.getString(R.string.join_meeting_passwd_error)) }
        // Room 1 is expected not to exist, which gives the no-such-room message rather than the
        // wrong-password one.
        meeting("join_meeting", "meeting_id" to "1", "meeting_password" to "pw1")
        until("no such room") { ShadowToast.showedToast(s.pad.getString(R.string.smart_conference_unjoined)) }
        assertFalse(s.pm.isInRoom)

        meeting("join_meeting", "meeting_id" to room, "meeting_password" to "pw1")
        until("in the room") { s.pm.isInRoom && s.host.findView("room_id") != null }
        // Joining does not make the drawing screen the room's owner.
        assertFalse(net.isRoomOwner)
        assertEquals(room, text("room_id"))
    }

    @Test
    fun aStrokeReachesTheOtherBoard() {
        // An empty password; the join below with "any" is still accepted.
        val room = create("")
        assertEquals(PanelNetManager.RESULT_OK, otherEnters(room, "any"))
        // Four points, sent as a down, two moves and an up.
        s.stroke(600f, 500f, 700f, 550f, 800f, 600f, 900f, 650f)
        // The stroke is already one local material before the other board receives it.
        assertEquals(1, s.pm.materials.size)
        until("the stroke on the other board") { other.materials.size == 1 }
        assertTrue(other.materials[0] is Pen)

        // and the other member's stroke reaches the drawing screen
        val down = SystemClock.uptimeMillis()
        // Three events at (100, 300), (150, 320) and (200, 340): x grows by 50 and y by 20 per
        // index.
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // A 20 ms pause so each event gets a later event time.
            SystemClock.sleep(20)
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply { x = 100f + 50 * i; y = 300f + 20 * i; pressure = 0.6f; size = 0.05f }
            // One stylus pointer; all three events share the down time, so they form one gesture.
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, 0x4002, 0)
            otherView.dispatchTouchEvent(e)
            e.recycle()
        }
        // The other member's stroke arrives as the second material, after the local one.
        until("the other's stroke on the screen") { s.pm.materials.size == 2 }
        assertTrue(s.pm.materials[1] is Pen)
    }

    @Test
    fun aMemberLeavesThenTheOwnerClosesTheRoom() {
        val room = create("pw1")
        assertEquals(PanelNetManager.RESULT_OK, otherEnters(room, "pw1"))
        val left = ArrayBlockingQueue<Any>(1)
        // The callback only signals that the leave is done; its first argument is queued and not
        // otherwise used.
        other.panelNetManager.leaveRoom { left.add(it[0]) }
        left.poll(20, TimeUnit.SECONDS)!!
        // The owner stays in the room after a member leaves.
        assertTrue(net.isInRoom)
        // The room stays open on the account server while only the owner's tile remains.
        until("the room on the account server, the member's tile gone") { accounts.roomOpen(room) && net.mUserViews.size == 1 }

        assertEquals(PanelNetManager.RESULT_OK, otherEnters(room, "pw1"))
        // close_meeting asks for confirmation, and button_right gives it.
        s.click("close_meeting")
        s.click("button_right")
        // Closing also removes the other member, and the room number view goes away.
        until("the room closed for everyone") { !s.pm.isInRoom && !other.isInRoom && s.host.findView("room_id") == null }
        until("closed on the account server") { !accounts.roomOpen(room) }
        // Once the room is closed, a later join to the same number gets the no-room result.
        assertEquals(PanelNetManager.RESULT_NO_ROOM, otherEnters(room, "pw1"))
    }

    /** The other member's board, set up as the engine tests set up theirs. */
    private fun board(): PanelManager {
        // A plain activity, created, started and resumed by Robolectric, hosts the second board.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val board = PanelManager().setDefaultBackgroundColor(Color.WHITE).setPhone(true).setEnableOffice(false)
            .create(activity, true)
        val view = PanelView(activity, board).also { otherView = it }
        // The view is given 800 by 600 pixels, the same size passed to init below.
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(800, 600)) })
        board.setContext(activity)
        board.setBoard(view)
        board.init(view.holder, 800, 600)
        board.setPenWidth(3f)
        board.setPenColor(Color.BLACK)
        // The board starts on a new infinite note, restored by its file path.
        board.restoreNote(board.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath)
        return board
    }
}
