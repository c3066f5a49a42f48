package com.obtenor.paint;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.webrtc.UserInfo;
import com.obtenor.paint.webrtc.UserView;

import org.caldavan.paint.drawable.OfficeMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;

/**
 * A board's meeting session, as the engine sees it: whether the board is in a room, who holds the
 * room's lock, the areas other members erased that still need a redraw, and the board events sent
 * to the room. The room itself (create, join, leave, video) is opened by the meeting screens, which
 * hand over the signalling socket and the room id.
 */
public class PanelNetManager {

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
    /** The view holding the members' video tiles, and the tile shown full size (null if none). */
    public ViewGroup mWebRtcView;
    public View mFullUseView;
    private ViewGroup.LayoutParams tileParams;
    private final List<WebRtcListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NetEraseRect> netEraseRects = new CopyOnWriteArrayList<>();
    private final Rect delayUpdateScreenRect = new Rect();
    private Socket socket;
    private String roomId;
    private boolean roomOwner;
    private boolean roomLocked;
    private boolean locker;
    private int roleIndex;

    public PanelNetManager(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    /**
     * The meeting screens hand over the signalling socket once the room is entered (with this
     * member's index among the room's members), null on leaving.
     */
    public void setRoom(Socket socket, String roomId, boolean owner, int roleIndex) {
        boolean was = isInRoom();
        this.socket = socket;
        this.roomId = socket == null ? null : roomId;
        this.roomOwner = owner && this.roomId != null;
        this.roleIndex = this.roomId == null ? 0 : roleIndex;
        if (!isInRoom()) {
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
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isInRoom() {
        return roomId != null;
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
    }

    /** A member's tile takes the whole meeting view, above the others. */
    public void showFullScreenUser(UserView view) {
        if (mFullUseView != null && mFullUseView != view) {
            hideFullScreenUser((UserView) mFullUseView);
        }
        tileParams = view.getLayoutParams();
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.bringToFront();
        mFullUseView = view;
    }

    /** The tile shown full size goes back to its place among the others. */
    public void hideFullScreenUser(UserView view) {
        if (mFullUseView != view) {
            return;
        }
        if (tileParams != null) {
            view.setLayoutParams(tileParams);
        }
        tileParams = null;
        mFullUseView = null;
    }

    /** The room's owner sends a member out of the room. */
    public void kickout(String userId) {
        if (roomOwner && userId != null) {
            emit("kickout", userId);
        }
    }

    /** A member erased these areas: they wait here until the board redraws them. */
    public void addNetEraseRect(NetEraseRect rect) {
        netEraseRects.add(rect);
        for (Rect r : rect.list) {
            delayUpdateScreenRect.union(r);
        }
    }

    public List<NetEraseRect> getNetEraseRects() {
        return netEraseRects;
    }

    /** The screen area still to redraw after other members' strokes; the caller empties it. */
    public Rect getDelayUpdateScreenRect() {
        return delayUpdateScreenRect;
    }

    /**
     * Asks the room for its lock. Outside a room nobody else draws, so the lock is this board's at
     * once; in a room the request goes out and the callback runs with the lock as asked.
     */
    public void lockEvent(boolean lock, LockCallback callback) {
        if (isInRoom()) {
            emit("lock", lock);
        }
        if (callback != null) {
            callback.onLock(0, lock);
        }
    }

    public void sendNote(Object note) {
        emit("note", note);
    }

    public void sendTextModify(Text text) {
        emit("textModify", text == null ? null : text.getId());
    }

    public void sendOfficeShowMode(OfficeMaterial material) {
        emit("officeShowMode", material == null ? null : material.getId());
    }

    public void sendOfficeExitShowMode(OfficeMaterial material) {
        emit("officeExitShowMode", material == null ? null : material.getId());
    }

    public void sendOfficeExportImage(OfficeMaterial material, int pageIndex) {
        emit("officeExportImage", material == null ? null : material.getId(), pageIndex);
    }

    public void sendOfficeSetPage(OfficeMaterial material, int pageIndex) {
        emit("officeSetPage", material == null ? null : material.getId(), pageIndex);
    }

    public void setPenColor(int color) {
        emit("penColor", color);
    }

    private void emit(String event, Object... args) {
        Socket s = socket;
        if (s == null || !isInRoom()) {
            return;
        }
        Object[] payload = new Object[args.length + 1];
        payload[0] = roomId;
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            payload[i + 1] = a == null || a instanceof Number || a instanceof Boolean || a instanceof String ? a : Utils.gsonToString(a);
        }
        s.emit(event, payload);
    }

    public void destroy() {
        setRoom(null, null, false, 0);
        listeners.clear();
        delayUpdateScreenRect.setEmpty();
    }
}
