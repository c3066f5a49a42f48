/*
 * Runs this board's side of a shared meeting. A socket.io connection is opened once by connect,
 * rooms are entered through the create or join answer handled in onRoomAnswer, and members are
 * kept in users and reported to the WebRtcListeners. inRoom and roomId change only in setRoom, and
 * every signalling handler and sender checks inRoom first, so nothing is sent or applied outside a
 * room. Board events leave through sendEvent, which is registered as the PanelManager's event
 * listener. They come back through onEvent, where remote pen points are rebuilt into strokes and
 * replayed on the UI thread via handleNormalPaint. Video runs on an RTC engine joined to a channel
 * named after the room, with member tiles laid out here.
 */
package com.obtenor.paint;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Constants;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.webrtc.UserInfo;
import com.obtenor.paint.webrtc.UserView;

import org.caldavan.paint.drawable.OfficeMaterial;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.reactivex.disposables.Disposable;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * A board's meeting session: the room on the signalling server (Constants.NET_PANEL_WEBRTC, a
 * socket.io server; the system property obtenor.signal.url points it elsewhere), who is in it,
 * who holds the room's lock, the areas other members erased that still need a redraw, the board
 * events sent to and received from the other members' boards, and the members' video tiles.
 * Join and leave answers are {result, room}: 0 ok, 2 no such room, 3 room full, 4 wrong password.
 */
public class PanelNetManager {

    /** Join and leave answers of the signalling server. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_ROOM = 2;
    public static final int RESULT_FULL = 3;
    public static final int RESULT_WRONG_PASSWORD = 4;

    private static final String RTC_APP_ID = "YOUR_AGORA_APP_ID";
    /**
     * How long joinRoom with a JoinCallback waits for the server's answer before telling the
     * caller it timed out.
     */
    private static final int JOIN_TIMEOUT_MS = 10000;
    /**
     * How long connected polls a fresh socket before it counts as failed and is dropped.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * Hears entry to and exit from a room and each member's arrival and departure. On leaving,
     * every remaining member is reported as left before onDisconnected.
     */
    public interface WebRtcListener {
        void onConnected();

        void onDisconnected();

        void onConfereeJoined(UserInfo confereeUser);

        void onConfereeLeft(UserInfo confereeUser);
    }

    /** Called with the lock type and whether the room is now locked. */
    public interface LockCallback {
        void onLock(int type, boolean locked);
    }

    /** The answer of joinRoom(code, name, password, callback). */
    public interface JoinCallback {
        void onJoin(PanelNetManager netManager, com.obtenor.draw.JNICallbackResp resp);
    }

    /** A board event waiting to go to the room: its type and its data. */
    public static class NetPenActionData {
        public int eventType;
        public Object data;

        public NetPenActionData(int eventType, Object data) {
            this.eventType = eventType;
            this.data = data;
        }
    }

    /** The areas one member erased. */
    public static class NetEraseRect {
        public List<Rect> list = new ArrayList<>();
    }

    public PanelManager panelManager;
    public Context mContext;
    public RtcEngine mRtcEngine;
    /** The view holding the members' video tiles, and the tile shown full size (null if none). */
    public ViewGroup mWebRtcView;
    public UserView mFullUseView;
    public View mTargetUseView;
    /**
     * Copy-on-write, so tiles can be searched from socket callbacks while others are added.
     */
    public List<UserView> mUserViews = new CopyOnWriteArrayList<>();
    /** The owner's room time update, every minute while in the room. */
    public Disposable mRoomTimeDisposable;
    /**
     * The layout the full-size tile had among the others, restored when it leaves full size.
     */
    private ViewGroup.LayoutParams tileParams;
    private final List<WebRtcListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NetEraseRect> netEraseRects = new CopyOnWriteArrayList<>();
    /**
     * The room's members as the server reported them: filled by the join answer and user_joined,
     * and emptied on leaving.
     */
    private final List<UserInfo> users = new CopyOnWriteArrayList<>();
    /**
     * The union of all areas erased by others since the caller last emptied it.
     */
    private final Rect delayUpdateScreenRect = new Rect();
    /**
     * This board's member id for this manager's life. It is sent in every user record and compared
     * with tiles to find the local one.
     */
    private final String userId = UUID.randomUUID().toString();
    private Socket socket;
    private String roomId;
    /**
     * Volatile because socket callbacks, timer threads and the UI all read it.
     */
    private volatile boolean inRoom;
    private String roomPassword = "";
    private boolean roomOwner;
    private boolean roomLocked;
    private boolean locker;
    private int roleIndex;

    public PanelNetManager(PanelManager panelManager) {
        this.panelManager = panelManager;
        this.mContext = panelManager.getContext();
        // From here on every board event goes to sendEvent, which drops it while out of a room.
        panelManager.setOnEventListener(this::sendEvent);
        addOnWebRtcListener(new WebRtcListenerImpl(this));
    }

    /**
     * Enters the room the server answered with (roomId null: leaves it), with this member's index
     * among the room's members, and tells the listeners.
     */
    private void setRoom(String roomId, boolean owner, int roleIndex) {
        // Captured before the change so listeners hear only real transitions; a call that leaves
        // the in-or-out state as it was fires nothing.
        boolean was = isInRoom();
        this.inRoom = roomId != null;
        if (inRoom) {
            // the room stays named after leaving: the account server's leave or close runs later
            this.roomId = roomId;
            this.roomOwner = owner;
        }
        // Out of a room the index falls back to 0.
        this.roleIndex = inRoom ? roleIndex : 0;
        if (!isInRoom()) {
            // The lock and the pending erase areas belong to the room and go with it, while roomId
            // and roomOwner stay.
            roomLocked = false;
            locker = false;
            netEraseRects.clear();
        }
        if (was != isInRoom()) {
            for (WebRtcListener l : listeners) {
                if (isInRoom()) l.onConnected(); else l.onDisconnected();
            }
        }
    }

    public void addOnWebRtcListener(WebRtcListener listener) {
        // Duplicates and null are ignored, so each listener hears each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isInRoom() {
        return inRoom;
    }

    /** The room's number (what the other members type to join): the last room's after leaving. */
    public String getRoomName() {
        return roomId == null ? "" : roomId;
    }

    public String getRoomPassword() {
        return roomPassword;
    }

    /** This member's index in the room; material ids made here carry it so members' ids differ. */
    public int getRoleIndex() {
        return roleIndex;
    }

    public boolean isRoomOwner() {
        return roomOwner;
    }

    public boolean isRoomLocked() {
        return roomLocked;
    }

    public void setRoomLocked(boolean roomLocked) {
        this.roomLocked = roomLocked;
    }

    public boolean isLocker() {
        return locker;
    }

    public void setLocker(boolean locker) {
        this.locker = locker;
    }

    public void setRtcView(ViewGroup view) {
        mWebRtcView = view;
        // The context follows the view, so tile sizes use its display density.
        if (view != null) {
            mContext = view.getContext();
        }
    }

    // ---------------------------------------------------------------- rooms

    /** Opens a room whose password is name; cb gets the server's answer. False if none can be asked. */
    public boolean createRoom(String name, Emitter.Listener cb) {
        return createRoom(name, cb, null);
    }

    /** Blocks until the server is reached (callers run it off the UI thread and retry on false). */
    public boolean createRoom(String name, Emitter.Listener cb, String mac) {
        // connect returns the cached socket or starts one. connected then blocks up to three
        // seconds, polling every 50 ms, and drops a socket that never connects.
        Socket s = connect();
        // A board already in a room can't open another; leaveRoom must come first.
        if (s == null || isInRoom() || !connected(s)) {
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("name", name == null ? "" : name);
            // With no name given, self uses the logged-in user's name, or else the customer name.
            request.put("user", self(null));
            if (mac != null) {
                request.put("mac", mac);
            }
            // The answer comes back as the ack on a socket thread. onRoomAnswer enters the room,
            // as owner since create is true, before cb sees the answer.
            s.emit("create_room", new Object[]{request}, (Ack) args -> onRoomAnswer(args, true, cb));
            return true;
        } catch (JSONException e) {
            XLog.error("create room", e);
            return false;
        }
    }

    /** Joins room roomId; cb gets the server's answer {result, room}. False if none can be asked. */
    public boolean joinRoom(String roomId, String password, Emitter.Listener cb) {
        return joinRoom(roomId, null, password, cb);
    }

    /** Joins room code as name; the callback gets the outcome (a timeout after ten seconds). */
    public boolean joinRoom(String code, String name, String password, JoinCallback callback) {
        // Whichever comes first, the server's answer or the timer, flips this flag, and the other
        // then does nothing, so the callback is told at most once.
        AtomicBoolean answered = new AtomicBoolean();
        boolean asked = joinRoom(code, name, password, args -> {
            boolean late = answered.getAndSet(true);
            // A missing or malformed answer counts as result 1 and so maps to FAILED, as the
            // full-room answer 3 does.
            int result = args.length > 0 && args[0] instanceof JSONObject ? ((JSONObject) args[0]).optInt("result", 1) : 1;
            // An OK that arrives after the timeout has already entered the room in onRoomAnswer,
            // so the room is left again at once to match the timeout the caller was given.
            if (late && result == RESULT_OK) {
                leaveRoom(null);
            }
            if (late || callback == null) {
                return;
            }
            callback.onJoin(this, result == RESULT_OK ? com.obtenor.draw.JNICallbackResp.SUCCESS
                    : result == RESULT_NO_ROOM ? com.obtenor.draw.JNICallbackResp.SMARTCONFERENCE_UNJOINED
                    : result == RESULT_WRONG_PASSWORD ? com.obtenor.draw.JNICallbackResp.SMARTCONFERENCE_PASSWD_ERROR
                    : com.obtenor.draw.JNICallbackResp.FAILED);
        });
        // Nothing was sent (no socket, already in a room, or a null code), so the callback hears
        // FAILED at once and the timer is not started.
        if (!asked) {
            answered.set(true);
            if (callback != null) {
                callback.onJoin(this, com.obtenor.draw.JNICallbackResp.FAILED);
            }
        } else {
            Utils.runInNewThread(JOIN_TIMEOUT_MS, o -> {
                if (!answered.getAndSet(true) && callback != null) {
                    callback.onJoin(this, com.obtenor.draw.JNICallbackResp.SMARTCONFERENCE_JOIN_TIMEOUT);
                }
            });
        }
        return asked;
    }

    private boolean joinRoom(String roomId, String name, String password, Emitter.Listener cb) {
        Socket s = connect();
        // Unlike createRoom, this does not wait for the connection to be made before sending.
        if (s == null || isInRoom() || roomId == null) {
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            // The code is trimmed so surrounding spaces still match, and a missing password is
            // sent as empty.
            request.put("room", roomId.trim());
            request.put("password", password == null ? "" : password);
            request.put("user", self(name));
            s.emit("join_room", new Object[]{request}, (Ack) args -> onRoomAnswer(args, false, cb));
            return true;
        } catch (JSONException e) {
            XLog.error("join room", e);
            return false;
        }
    }

    /** Leaves the room (the owner's leaving closes it); cb gets the server's answer. */
    public void leaveRoom(Emitter.Listener cb) {
        // Read once into a local, since destroy and connected can clear the field from other
        // threads.
        Socket s = socket;
        if (s == null || !isInRoom()) {
            return;
        }
        s.emit("leave_room", new Object[]{new JSONObject()}, (Ack) args -> {
            // Local room state is cleared only when the server acks, so without an answer this
            // board stays in the room.
            exitRoom();
            if (cb != null) {
                cb.call(args);
            }
        });
    }

    /** Asks the account server whether this user's package allows high quality video. */
    public void getRoomAbility() {
        Utils.runInNewThread(new VideoQualityConsumer(panelManager));
    }

    public void setHightVideo() {
        // High quality is 1280x720 at the last frame rate the enum lists; low is 640x360 at the
        // first.
        setVideo(VideoEncoderConfiguration.VD_1280x720, VideoEncoderConfiguration.FRAME_RATE.values()[VideoEncoderConfiguration.FRAME_RATE.values().length - 1]);
    }

    public void setLowVideo() {
        setVideo(VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.values()[0]);
    }

    private void setVideo(VideoEncoderConfiguration.VideoDimensions dimensions, VideoEncoderConfiguration.FRAME_RATE rate) {
        if (mRtcEngine != null) {
            // Does nothing until startRtc has made the engine.
            mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimensions, rate,
                    VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.values()[0]));
        }
    }

    /** Stops the owner's room time update. */
    public void dispoableRoomTime() {
        // Copied to a local so a concurrent reset can't clear it between the check and dispose.
        Disposable d = mRoomTimeDisposable;
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
        mRoomTimeDisposable = null;
    }

    /** The room's owner sends a member out of the room. */
    public void kickout(String userId) {
        // Only an owner sends a kickout; a board that receives kicked runs exitRoom.
        if (roomOwner && userId != null) {
            emit("kickout", "id", userId);
        }
    }

    /** The signalling connection, opened once. */
    private synchronized Socket connect() {
        // Synchronized, so two threads asking at once share one socket.
        if (socket != null) {
            return socket;
        }
        try {
            IO.Options options = new IO.Options();
            // forceNew gives this manager its own connection rather than one shared with other
            // sockets to the same server.
            options.forceNew = true;
            Socket s = IO.socket(System.getProperty("obtenor.signal.url", Constants.NET_PANEL_WEBRTC), options);
            // The handlers are attached before connect, so no early message finds none.
            s.on("user_joined", args -> onUser(args, true));
            s.on("user_left", args -> onUser(args, false));
            s.on("room_closed", args -> exitRoom());
            s.on("kicked", args -> exitRoom());
            s.on("lock", this::onLock);
            s.on("event", this::onEvent);
            s.on("pen_color", args -> onPenColor(args));
            s.on("note", args -> XLog.dbg("room note received"));
            s.on("text_modify", args -> XLog.dbg("room text modify received"));
            s.on("office", args -> XLog.dbg("room office event received"));
            s.connect();
            // Cached as soon as connecting starts; connected drops it again if it never connects.
            socket = s;
            return s;
        } catch (Exception e) {
            XLog.error("signalling connect", e);
            return null;
        }
    }

    /** Waits a while for the connection; one not made is dropped, so the next call connects anew. */
    private boolean connected(Socket s) {
        // Polls every 50 ms until the deadline; an interrupt ends the wait early, with the same
        // outcome as a timeout.
        for (long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS; !s.connected() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            // socket == s keeps this from dropping a socket another thread has already replaced or
            // cleared.
            if (!s.connected() && socket == s) {
                s.off();
                s.close();
                socket = null;
            }
        }
        return s.connected();
    }

    private JSONObject self(String name) throws JSONException {
        if (name == null) {
            PanelUserManager userManager = panelManager.getPanelUserManager();
            // A name given by the join wins; otherwise the logged-in name is used, and the
            // customer name as a last resort.
            name = userManager != null && userManager.isLogin() ? userManager.getUserName() : PanelManager.getCustomer();
        }
        JSONObject user = new JSONObject();
        user.put("name", name == null ? "" : name);
        user.put("id", userId);
        // rtcId goes out as 0; the answer to the request carries the id used for video.
        user.put("rtcId", 0);
        user.put("color", panelManager.getPenColor());
        return user;
    }

    /** A create or join answer: on 0 this board is in the room with its members. */
    private void onRoomAnswer(Object[] args, boolean create, Emitter.Listener cb) {
        JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        // Any result but 0, including no answer at all, leaves state untouched and only forwards
        // the answer.
        if (answer != null && answer.optInt("result", 1) == RESULT_OK) {
            roomPassword = answer.optString("password", "");
            int rtcId = answer.optInt("rtcId");
            // Video starts before the members are added, because each UserInfo is built with
            // mRtcEngine.
            startRtc(answer.optString("room"), rtcId);
            // The old list is cleared before setRoom fires onConnected, and members are added
            // after it, so listeners see the connection and then each join.
            users.clear();
            // create decides ownership: a creator owns the room and a joiner never does.
            setRoom(answer.optString("room"), create, answer.optInt("role"));
            JSONArray members = answer.optJSONArray("users");
            for (int i = 0; members != null && i < members.length(); i++) {
                addUser(members.optJSONObject(i));
            }
        }
        if (cb != null) {
            cb.call(args);
        }
    }

    private void startRtc(String channel, int rtcId) {
        try {
            // The engine is made once and reused for later rooms; without a context no video
            // starts.
            if (mRtcEngine == null && mContext != null) {
                mRtcEngine = RtcEngine.create(mContext, RTC_APP_ID, new IRtcEngineEventHandler() {
                });
            }
            if (mRtcEngine != null) {
                mRtcEngine.enableVideo();
                // Joins the channel named by the room with the server's rtcId as uid. Failures are
                // only logged, so the room works on without video.
                mRtcEngine.joinChannel(null, channel, null, rtcId);
            }
        } catch (Exception e) {
            XLog.error("rtc engine", e);
        }
    }

    private void addUser(JSONObject json) {
        if (json == null) {
            return;
        }
        UserInfo user = new UserInfo(mRtcEngine, json);
        users.add(user);
        for (WebRtcListener l : listeners) {
            l.onConfereeJoined(user);
        }
    }

    private void onUser(Object[] args, boolean joined) {
        // Events carry {user: {...}}, and those arriving out of a room are ignored.
        JSONObject json = args.length > 0 && args[0] instanceof JSONObject ? ((JSONObject) args[0]).optJSONObject("user") : null;
        if (json == null || !isInRoom()) {
            return;
        }
        if (joined) {
            addUser(json);
            return;
        }
        // Every entry matching the member's id is removed and reported; the copy-on-write list
        // allows removal while iterating.
        for (UserInfo user : users) {
            if (user.equals(json.optString("id"))) {
                users.remove(user);
                for (WebRtcListener l : listeners) {
                    l.onConfereeLeft(user);
                }
            }
        }
    }

    /** Out of the room: the members leave with it. */
    private void exitRoom() {
        // Leave acks, room_closed, kicked and destroy can all reach here, but only the first while
        // in a room does anything.
        if (!isInRoom()) {
            return;
        }
        // Each remaining member is reported as left to every listener before the room state goes.
        for (UserInfo user : users) {
            for (WebRtcListener l : listeners) {
                l.onConfereeLeft(user);
            }
        }
        users.clear();
        setRoom(null, false, 0);
    }

    public UserView findUserViewByUid(String uid) {
        for (UserView view : mUserViews) {
            if (view.getUserInfo() != null && view.getUserInfo().equals(uid)) {
                return view;
            }
        }
        return null;
    }

    /** A member's tile joins the others; this board's own tile shows the local camera. */
    public void addUserView(UserView view) {
        UserInfo user = view.getUserInfo();
        if (user != null) {
            // The tile whose member id is this board's own shows the local camera.
            view.setLocalTracker(user.equals(userId));
            // The canvas draws that member's rtcId stream in the tile's video view, cropped to
            // fill.
            user.setTag(new VideoCanvas(view.getVideoView(), VideoCanvas.RENDER_MODE_HIDDEN, user.rtcId));
        }
        mUserViews.add(view);
        // Without a container the tile is only tracked.
        if (mWebRtcView != null) {
            mWebRtcView.addView(view);
        }
    }

    /** A tile's place: a row along the top of the meeting view, one tile after another. */
    public ViewGroup.LayoutParams createWebViewParams() {
        // Tiles are 160 x 120 dp, and a missing context takes density 1.
        float density = mContext == null ? 1 : mContext.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (160 * density), (int) (120 * density));
        // The margin counts tiles already added, so this must be called before addUserView. E.g.
        // at density 2 the width is 320 px, and a third tile, with two before it, sits at 640.
        params.leftMargin = mUserViews.size() * params.width;
        return params;
    }

    /** A member's tile takes the whole meeting view, above the others. */
    public void showFullScreenUser(UserView view) {
        // Only one tile is full size at a time, so another one goes back to its place first.
        if (mFullUseView != null && mFullUseView != view) {
            hideFullScreenUser(mFullUseView);
        }
        // Saved so hideFullScreenUser can put the tile back where it was.
        tileParams = view.getLayoutParams();
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.bringToFront();
        mFullUseView = view;
    }

    /** The tile shown full size goes back to its place among the others. */
    public void hideFullScreenUser(UserView view) {
        // Only the tile that is now full size is restored; a call for any other does nothing.
        if (mFullUseView != view) {
            return;
        }
        if (tileParams != null) {
            view.setLayoutParams(tileParams);
        }
        tileParams = null;
        mFullUseView = null;
    }

    // ---------------------------------------------------------------- the board's events

    /** A member erased these areas: they wait here until the board redraws them. */
    public void addNetEraseRect(NetEraseRect rect) {
        netEraseRects.add(rect);
        for (Rect r : rect.list) {
            // Rect.union ignores an empty rect and grows an empty target to the first one it gets,
            // so the union starts afresh after setEmpty.
            delayUpdateScreenRect.union(r);
        }
    }

    public List<NetEraseRect> getNetEraseRects() {
        return netEraseRects;
    }

    /** The screen area still to redraw after other members' strokes; the caller empties it. */
    public Rect getDelayUpdateScreenRect() {
        // The live object is returned rather than a copy, so the caller's changes act here.
        return delayUpdateScreenRect;
    }

    /**
     * Asks the room for its lock. Outside a room nobody else draws, so the lock is this board's at
     * once; in a room the server's answer says who holds it.
     */
    public void lockEvent(boolean lock, LockCallback callback) {
        Socket s = socket;
        if (s == null || !isInRoom()) {
            // Type 0 means this board holds the lock, as onLock reads it.
            if (callback != null) {
                callback.onLock(0, lock);
            }
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("locked", lock);
            s.emit("lock", new Object[]{request}, (Ack) args -> {
                // A missing answer reads as type 1, held elsewhere, and as unlocked.
                JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                if (callback != null) {
                    callback.onLock(answer.optInt("type", 1), answer.optBoolean("locked"));
                }
            });
        } catch (JSONException e) {
            XLog.error("lock", e);
        }
    }

    /** Another member took or gave back the room's lock. */
    private void onLock(Object... args) {
        if (args.length > 0 && args[0] instanceof JSONObject) {
            JSONObject lock = (JSONObject) args[0];
            setRoomLocked(lock.optBoolean("locked"));
            // Type 0 marks this board as the holder; any other or missing type clears it.
            setLocker(lock.optInt("type", 1) == 0);
        }
    }

    /** The board's events (PanelManager.handleEventListener) go to the room's other members. */
    private void sendEvent(int eventType, List<? extends PageStateHolder> eventData, Object data) {
        if (!isInRoom()) {
            return;
        }
        try {
            Object encoded;
            // A list is a batch: only NetPenActionData items go, each as {eventType, data}, and
            // any other items are dropped.
            if (data instanceof List) {
                JSONArray list = new JSONArray();
                for (Object o : (List<?>) data) {
                    if (o instanceof NetPenActionData) {
                        JSONObject action = new JSONObject();
                        action.put("eventType", ((NetPenActionData) o).eventType);
                        action.put("data", encode(((NetPenActionData) o).data));
                        list.put(action);
                    }
                }
                encoded = list;
            } else {
                encoded = encode(data);
            }
            // Goes out to the room as {type, data}.
            emit("event", "type", eventType, "data", encoded);
        } catch (Exception e) {
            // Any failure is only logged, so drawing on this board goes on.
            XLog.error("send board event " + eventType, e);
        }
    }

    private static Object encode(Object data) {
        // Values JSON already takes pass through, and anything else is written by gson into a JSON
        // string.
        if (data == null || data instanceof Number || data instanceof Boolean || data instanceof String
                || data instanceof JSONObject || data instanceof JSONArray) {
            return data;
        }
        try {
            return Utils.gsonToString(data);
        } catch (Throwable e) {
            // what gson cannot write (views, native objects) goes as its text
            return String.valueOf(data);
        }
    }

    /**
     * Another member's board event. Pen strokes are drawn on this board as that member's pen and
     * stay as pen materials: 46 is one touch point of the plain pen (image coordinates, under the
     * stroke's id); 36 is a batch of the other pens' points (26 down, 27 move, 28 up), drawn here
     * with the plain pen in the stroke's colour.
     */
    private void onEvent(Object... args) {
        JSONObject event = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        // Events that arrive after leaving are dropped.
        if (event == null || !isInRoom()) {
            return;
        }
        int type = event.optInt("type");
        try {
            if (type == 46) {
                // The data of type 46 is a JSON string parsed here. width and color must be
                // present, while alpha defaults to 255.
                JSONObject point = new JSONObject(event.getString("data"));
                paint(point.getInt("id"), point.getInt("action"), point, (float) point.getDouble("width"), point.getInt("color"), point.optInt("alpha", 0xff));
            } else if (type == 36) {
                JSONArray batch = event.getJSONArray("data");
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject action = batch.getJSONObject(i);
                    // Points are grouped by the sender's from, so strokes of different members
                    // never mix.
                    onFunPenPoint(event.optString("from"), action.getInt("eventType"), action.getJSONObject("data"));
                }
            } else {
                XLog.dbg("room event " + type);
            }
        } catch (JSONException e) {
            XLog.error("room pen event " + type, e);
        }
    }

    /** A stroke of another member's pen: its id here, colour and alpha, and its down point. */
    private static class RemoteStroke {
        int id;
        int color;
        int alpha;
        JSONObject down;
    }

    /**
     * One open stroke per sender; a new down replaces an unfinished one.
     */
    private final java.util.Map<String, RemoteStroke> remoteStrokes = new java.util.HashMap<>();

    /** The down is drawn with the first move's width (a down carries only its pressure's). */
    private void onFunPenPoint(String from, int eventType, JSONObject point) throws JSONException {
        RemoteStroke stroke = remoteStrokes.get(from);
        float width = (float) point.optDouble("w", 1);
        // A down is held, not drawn, because its width is only known from the next point.
        if (eventType == 26) {
            stroke = new RemoteStroke();
            // Each remote stroke gets its own material id, generated on this board.
            stroke.id = Material.generateId(panelManager);
            stroke.color = point.optInt("c", 0xff000000);
            stroke.alpha = point.optInt("a", 0xff);
            stroke.down = point;
            remoteStrokes.put(from, stroke);
            return;
        }
        // A move or up with no open down, e.g. after a lost down, is ignored.
        if (stroke == null) {
            return;
        }
        // At the first point after the down, the held down is drawn first with this point's width.
        // E.g. a down then a move with w 3 paints both at width 3.
        if (stroke.down != null) {
            paint(stroke.id, android.view.MotionEvent.ACTION_DOWN, stroke.down, width, stroke.color, stroke.alpha);
            stroke.down = null;
        }
        // Type 28 ends the stroke as an up and drops it, so the next 26 starts afresh.
        paint(stroke.id, eventType == 28 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, point, width, stroke.color, stroke.alpha);
        if (eventType == 28) {
            remoteStrokes.remove(from);
        }
    }

    private void paint(int id, int action, JSONObject point, float width, int color, int alpha) throws JSONException {
        float x = (float) point.getDouble("x");
        float y = (float) point.getDouble("y");
        // A missing time falls back to the current uptime in milliseconds.
        long time = point.optLong("time", android.os.SystemClock.uptimeMillis());
        // Values are read on the socket thread and drawn on the UI thread. The same width fills
        // both width slots, and the same time fills every time slot.
        Utils.runInUIThread(o -> panelManager.handleNormalPaint(id, action, x, y, time, 0, width, 2, width, color, alpha, time, time));
    }

    private void onPenColor(Object... args) {
        JSONObject json = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        // The tile is found by the sender's id, and a colour for a member without a tile is
        // dropped.
        UserView view = json == null ? null : findUserViewByUid(json.optString("from"));
        if (view != null) {
            Utils.runInUIThread(new UserColorApplyConsumer(view, json.optInt("color")));
        }
    }

    public void sendNote(Object note) {
        emit("note", "note", encode(note));
    }

    public void sendTextModify(Text text) {
        // Sends the text's id and its gson form; a null text sends both as JSON null.
        emit("text_modify", "id", text == null ? null : text.getId(), "text", text == null ? null : encode(text));
    }

    public void sendOfficeShowMode(OfficeMaterial material) {
        // All office actions share one event, told apart by action, and a null material sends a
        // null id.
        emit("office", "action", "show", "material", material == null ? null : material.getId());
    }

    public void sendOfficeExitShowMode(OfficeMaterial material) {
        emit("office", "action", "exit", "material", material == null ? null : material.getId());
    }

    public void sendOfficeExportImage(OfficeMaterial material, int pageIndex) {
        emit("office", "action", "export_image", "material", material == null ? null : material.getId(), "page", pageIndex);
    }

    public void sendOfficeSetPage(OfficeMaterial material, int pageIndex) {
        emit("office", "action", "set_page", "material", material == null ? null : material.getId(), "page", pageIndex);
    }

    public void setPenColor(int color) {
        emit("pen_color", "color", color);
    }

    /** This member's pen colour changed: the others colour its tile with it. */
    public void notifyPenColorChange(int color) {
        setPenColor(color);
    }

    /** Sends event with the JSON object of the given key, value pairs, when in a room. */
    private void emit(String event, Object... keyValues) {
        Socket s = socket;
        if (s == null || !isInRoom()) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            // Keys and values alternate. A trailing key with no value is skipped, and a null value
            // goes as JSON null so the key still appears.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                payload.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
            s.emit(event, payload);
        } catch (JSONException e) {
            XLog.error("emit " + event, e);
        }
    }

    public void destroy() {
        Socket s = socket;
        // A leave is sent without waiting for its ack, and the room is then left locally at once.
        if (s != null && isInRoom()) {
            s.emit("leave_room", new JSONObject());
        }
        exitRoom();
        // Listeners are cleared only after exitRoom, so they still hear the departures and the
        // disconnect.
        listeners.clear();
        delayUpdateScreenRect.setEmpty();
        // Handlers are removed before disconnecting, so no late message reaches this manager. With
        // the field cleared, a later connect would open a new socket.
        synchronized (this) {
            if (socket != null) {
                socket.off();
                socket.disconnect();
                socket = null;
            }
        }
    }
}
