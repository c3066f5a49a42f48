/*
 * Stand-in for the meeting signalling server (socket.io, Constants.NET_PANEL_WEBRTC
 * "http://webrtc.paint.example:29092/"): a small working server on netty-socketio 2.0.13 (socket.io
 * protocol v5 / Engine.IO 4, the protocol of io.socket:socket.io-client 2.x), bound to 127.0.0.1 on a
 * free port and started in-process by the tests. It keeps rooms (number, password, owner, members,
 * lock holder, the last note sent) and relays the room's events between its members.
 *
 * The client (PanelNetManager, to be written) connects to System.getProperty("obtenor.signal.url",
 * Constants.NET_PANEL_WEBRTC); a test starts this server and sets that property to getUrl().
 *
 * Event protocol (the contract PanelNetManager follows). Payloads are JSON objects
 * (org.json.JSONObject on the client). "user" is the webrtc.UserInfo JSON {name, id, rtcId, color}
 * (UserInfo.toJson / UserInfo(RtcEngine, JSONObject)); the server adds "role" to the users it sends.
 * Requests marked [ack] carry a socket.io ack; its one argument is the answer. The callers'
 * Emitter.Listener can be that ack: its call(Object...) gets the JSONObject, as
 * JoinMeetingFragment, JoinRoomResponseCallback and board JoinRoomCallback read it.
 *
 * Client to server:
 *  create_room [ack] {name, user, mac?}
 *      name is what the callers pass to createRoom (the typed password: PadActivity.createMeeting,
 *      CreateMeetingFragment): it becomes the room password. The server picks the room number.
 *      -> {result: 0, room: "<number>", password, owner: true, rtcId, role: 0, users: [user]}
 *      -> {result: 1, room: ""} when the connection is already in a room or the payload is bad.
 *      The room number is the Agora channel; rtcId is this member's Agora uid in it.
 *  join_room [ack] {room, password, user}
 *      -> {result: 0, room, password, owner: false, rtcId, role, users: [every member, this one
 *          too], locked, locker: id or ""}; then the others get user_joined, and the joiner gets
 *          the room's last note (event note) if one was sent.
 *      -> {result: 2, room} no such room; {result: 3, room} room full (maxMembers);
 *         {result: 4, room} wrong password; {result: 1, room} other failure (already in a room,
 *         bad payload). A room made with an empty password takes any password.
 *  leave_room [ack] {} -> {result: 0, room}; the others get user_left. When the owner leaves the
 *      room closes: the others get room_closed and are out of it. A lock the leaver held is
 *      released (lock to the others). A dropped connection leaves the same way.
 *  kickout [ack] {id} (owner only) -> {result: 0} and the member gets kicked, then leaves as above;
 *      {result: 1} when not the owner or no such member.
 *  lock [ack] {locked: bool} (PanelNetManager.lockEvent; the answer feeds
 *      PanelManager.setRoomLock(type, locked): type 0 = this member holds the lock, 1 = another does)
 *      locking a free room or one this member holds -> {type: 0, locked: true}; the others get
 *          lock {type: 1, locked: true, locker: id}
 *      locking a room another holds -> {type: 1, locked: true, locker}
 *      unlocking by the holder -> {type: 0, locked: false}; the others get lock {type: 1,
 *          locked: false, locker: ""}
 *      unlocking by another -> {type: 1, locked: true, locker} (nothing changes)
 *  Relayed to the other members of the sender's room as the same event with "from": the sender's
 *  id added (no ack; nothing is relayed outside a room):
 *      event {type, data}      PanelManager.OnEventListener events (handleEventListener's types:
 *                              3, 8, 10, 11, 14, 17-29, 33, 34, 36 = batch of NetPenActionData
 *                              {eventType, data}, 39-43, 45-47); data is the client's encoding of
 *                              the event's data and its SourceReader list
 *      note {...}              sendNote: the whole current note; the server keeps the last one and
 *                              sends it to each member who joins later
 *      text_modify {...}       sendTextModify(Text)
 *      office {action: "show" | "exit" | "export_image" | "set_page", material, page}
 *                              sendOfficeShowMode / sendOfficeExitShowMode / sendOfficeExportImage
 *                              / sendOfficeSetPage
 *      pen_color {color}       setPenColor / notifyPenColorChange; the member's color is updated
 * Server to client: user_joined {user}, user_left {user}, room_closed {room}, kicked {room},
 * lock {type, locked, locker}, and the relayed events above.
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SignalServer {
    public static final String HOST = "127.0.0.1";

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_NO_ROOM = 2;
    public static final int RESULT_FULL = 3;
    public static final int RESULT_WRONG_PASSWORD = 4;

    private static final String[] RELAYED = {"event", "note", "text_modify", "office", "pen_color"};

    private static class Member {
        final SocketIOClient client;
        final Room room;
        String name;
        String id;
        int rtcId;
        int color;
        int role;

        Member(SocketIOClient client, Room room) {
            this.client = client;
            this.room = room;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("id", id);
            m.put("rtcId", rtcId);
            m.put("color", color);
            m.put("role", role);
            return m;
        }
    }

    private static class Room {
        final String number;
        final String password;
        final List<Member> members = new ArrayList<>();
        Member owner;
        Member locker;
        Map<String, Object> lastNote;
        int nextRtcId = 1;

        Room(String number, String password) {
            this.number = number;
            this.password = password;
        }
    }

    private final int maxMembers;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<UUID, Member> members = new LinkedHashMap<>();
    private int nextRoomNumber = 100001;
    private SocketIOServer server;
    private int port;

    public SignalServer() {
        this(16);
    }

    /** maxMembers: members a room takes; one more gets result 3 (full). */
    public SignalServer(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    /** Starts on 127.0.0.1 on a free port and returns the port. */
    public synchronized int start() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("create_room", Map.class, (client, data, ack) -> createRoom(client, data, ack));
        server.addEventListener("join_room", Map.class, (client, data, ack) -> joinRoom(client, data, ack));
        server.addEventListener("leave_room", Map.class, (client, data, ack) -> leaveRoom(client, ack));
        server.addEventListener("kickout", Map.class, (client, data, ack) -> kickout(client, data, ack));
        server.addEventListener("lock", Map.class, (client, data, ack) -> lock(client, data, ack));
        for (String name : RELAYED) {
            server.addEventListener(name, Map.class, (client, data, ack) -> relay(name, client, data));
        }
        server.addDisconnectListener(client -> {
            synchronized (SignalServer.this) {
                leave(members.get(client.getSessionId()));
            }
        });
        server.start();
        return port;
    }

    public void stop() {
        SocketIOServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        // Outside the lock: stopping disconnects the clients, and the disconnect listener locks.
        if (s != null) {
            s.stop();
        }
        synchronized (this) {
            rooms.clear();
            members.clear();
        }
    }

    public int getPort() {
        return port;
    }

    /** The URL a client connects to, e.g. "http://127.0.0.1:40123/". */
    public String getUrl() {
        return "http://" + HOST + ":" + port + "/";
    }

    /** Room numbers open now. */
    public synchronized List<String> getRooms() {
        return new ArrayList<>(rooms.keySet());
    }

    /** Names of the members of a room, in join order; empty for no such room. */
    public synchronized List<String> getMemberNames(String room) {
        List<String> names = new ArrayList<>();
        Room r = rooms.get(room);
        if (r != null) {
            for (Member m : r.members) {
                names.add(m.name);
            }
        }
        return names;
    }

    // ---- requests

    @SuppressWarnings("unchecked")
    private synchronized void createRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Object user = data == null ? null : data.get("user");
        if (members.containsKey(client.getSessionId()) || data == null || !(user instanceof Map)) {
            answer(ack, result(RESULT_FAILED, ""));
            return;
        }
        String number = String.valueOf(nextRoomNumber++);
        Room room = new Room(number, string(data.get("name")));
        rooms.put(number, room);
        Member m = addMember(client, room, (Map<String, Object>) user);
        room.owner = m;
        Map<String, Object> a = joinAnswer(room, m);
        a.put("owner", true);
        answer(ack, a);
    }

    @SuppressWarnings("unchecked")
    private synchronized void joinRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String number = data == null ? "" : string(data.get("room"));
        Object user = data == null ? null : data.get("user");
        if (members.containsKey(client.getSessionId()) || !(user instanceof Map)) {
            answer(ack, result(RESULT_FAILED, number));
            return;
        }
        Room room = rooms.get(number);
        if (room == null) {
            answer(ack, result(RESULT_NO_ROOM, number));
            return;
        }
        if (!room.password.isEmpty() && !room.password.equals(string(data.get("password")))) {
            answer(ack, result(RESULT_WRONG_PASSWORD, number));
            return;
        }
        if (room.members.size() >= maxMembers) {
            answer(ack, result(RESULT_FULL, number));
            return;
        }
        Member m = addMember(client, room, (Map<String, Object>) user);
        Map<String, Object> a = joinAnswer(room, m);
        a.put("owner", false);
        a.put("locked", room.locker != null);
        a.put("locker", room.locker == null ? "" : room.locker.id);
        answer(ack, a);
        Map<String, Object> joined = new LinkedHashMap<>();
        joined.put("user", m.toJson());
        sendToOthers(m, "user_joined", joined);
        if (room.lastNote != null) {
            client.sendEvent("note", room.lastNote);
        }
    }

    private synchronized void leaveRoom(SocketIOClient client, AckRequest ack) {
        Member m = members.get(client.getSessionId());
        String number = m == null ? "" : m.room.number;
        leave(m);
        answer(ack, result(RESULT_OK, number));
    }

    private synchronized void kickout(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = members.get(client.getSessionId());
        String id = data == null ? "" : string(data.get("id"));
        Member target = null;
        if (m != null && m.room.owner == m) {
            for (Member other : m.room.members) {
                if (other != m && other.id.equals(id)) {
                    target = other;
                }
            }
        }
        if (target == null) {
            answer(ack, result(RESULT_FAILED, m == null ? "" : m.room.number));
            return;
        }
        Map<String, Object> kicked = new LinkedHashMap<>();
        kicked.put("room", m.room.number);
        target.client.sendEvent("kicked", kicked);
        leave(target);
        answer(ack, result(RESULT_OK, m.room.number));
    }

    private synchronized void lock(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = members.get(client.getSessionId());
        boolean wanted = data != null && Boolean.TRUE.equals(data.get("locked"));
        Map<String, Object> a = new LinkedHashMap<>();
        if (m == null) {
            a.put("type", 1);
            a.put("locked", false);
            a.put("locker", "");
            answer(ack, a);
            return;
        }
        Room room = m.room;
        if (room.locker == null || room.locker == m) {
            room.locker = wanted ? m : null;
            a.put("type", 0);
            a.put("locked", wanted);
            answer(ack, a);
            sendLock(room, m);
        } else {
            a.put("type", 1);
            a.put("locked", true);
            a.put("locker", room.locker.id);
            answer(ack, a);
        }
    }

    private synchronized void relay(String event, SocketIOClient client, Map<String, Object> data) {
        Member m = members.get(client.getSessionId());
        if (m == null) {
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (data != null) {
            out.putAll(data);
        }
        out.put("from", m.id);
        if ("note".equals(event)) {
            m.room.lastNote = out;
        } else if ("pen_color".equals(event) && out.get("color") instanceof Number) {
            m.color = ((Number) out.get("color")).intValue();
        }
        sendToOthers(m, event, out);
    }

    // ---- room bookkeeping

    private Member addMember(SocketIOClient client, Room room, Map<String, Object> user) {
        Member m = new Member(client, room);
        m.name = string(user.get("name"));
        m.id = string(user.get("id"));
        if (m.id.isEmpty()) {
            m.id = client.getSessionId().toString();
        }
        m.color = user.get("color") instanceof Number ? ((Number) user.get("color")).intValue() : 0xFFFFFFFF;
        m.rtcId = room.nextRtcId++;
        // The lowest role index no member holds: the owner is 0.
        int role = 0;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Member other : room.members) {
                if (other.role == role) {
                    taken = true;
                    role++;
                    break;
                }
            }
        }
        m.role = role;
        room.members.add(m);
        members.put(client.getSessionId(), m);
        return m;
    }

    private Map<String, Object> joinAnswer(Room room, Member m) {
        Map<String, Object> a = result(RESULT_OK, room.number);
        a.put("password", room.password);
        a.put("rtcId", m.rtcId);
        a.put("role", m.role);
        List<Object> users = new ArrayList<>();
        for (Member other : room.members) {
            users.add(other.toJson());
        }
        a.put("users", users);
        return a;
    }

    private void leave(Member m) {
        if (m == null || members.remove(m.client.getSessionId()) == null) {
            return;
        }
        Room room = m.room;
        room.members.remove(m);
        Map<String, Object> left = new LinkedHashMap<>();
        left.put("user", m.toJson());
        sendToOthers(m, "user_left", left);
        if (room.locker == m) {
            room.locker = null;
            sendLock(room, m);
        }
        if (room.owner == m || room.members.isEmpty()) {
            rooms.remove(room.number);
            Map<String, Object> closed = new LinkedHashMap<>();
            closed.put("room", room.number);
            for (Member other : new ArrayList<>(room.members)) {
                members.remove(other.client.getSessionId());
                other.client.sendEvent("room_closed", closed);
            }
            room.members.clear();
        }
    }

    /** Tells every member but m who holds the room's lock now. */
    private void sendLock(Room room, Member m) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("type", 1);
        l.put("locked", room.locker != null);
        l.put("locker", room.locker == null ? "" : room.locker.id);
        sendToOthers(m, "lock", l);
    }

    private void sendToOthers(Member m, String event, Map<String, Object> data) {
        for (Member other : m.room.members) {
            if (other != m) {
                other.client.sendEvent(event, data);
            }
        }
    }

    private static Map<String, Object> result(int result, String room) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("result", result);
        a.put("room", room);
        return a;
    }

    private static void answer(AckRequest ack, Map<String, Object> answer) {
        if (ack != null && ack.isAckRequested()) {
            ack.sendAckData(answer);
        }
    }

    private static String string(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** Runs the server until the process ends; prints its URL. */
    public static void main(String[] args) throws Exception {
        SignalServer s = new SignalServer();
        s.start();
        System.out.println(s.getUrl());
        Thread.currentThread().join();
    }
}
