/*
 * Stand-in for the account server (com.obtenor.paint.network.UserService), which no one serves
 * here: users, captchas, Pro, meeting packages, orders, invoices and meeting rooms, kept in memory. Bound to
 * 127.0.0.1 on a free port; point the app at url() with -Ddraw.user.server=<url>. Every reply is
 * HTTP 200 with the envelope {code, msg, result}, code 200 on success. The session is the
 * access-token cookie that login sets.
 *
 * Nothing is sent and nothing is charged: a captcha is only kept (lastCode reads it), and an order
 * or a Pro upgrade stays unpaid until markPaid / markProPaid is called by the test or host that
 * runs this server.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Answers each HTTP request on a daemon pool thread: handle strips the leading slashes from the
 * path, parses the query, the JSON body (anything that is not an object becomes empty) and the
 * access-token cookie, then calls route while holding this server's monitor, so route and
 * everything it reaches share the maps and counters with the synchronized calls for the test or
 * host. route first answers the paths that need no session, then answers any other known path with
 * code 401 when no logged-in user matches the token, and a path it does not know gets HTTP 404.
 * Orders come from sponsorOrderPayment or payPro and turn paid only through markPaid or
 * markProPaid, which add minutes, extend the month end from the later of payment time and the
 * current end, or turn Pro on. A RuntimeException thrown while parsing or routing becomes code 500
 * inside an HTTP 200 reply.
 */
public class AccountServer {

    // the app's own texts: screens look for these words in msg
    static final String MOBILE_TAKEN = "该手机号已经被注册，请直接登录";
    static final String EMAIL_TAKEN = "邮箱已经注册";
    static final String NO_ACCOUNT = "账号不存在";
    static final String WRONG_PASSWORD = "密码有误";
    static final String WRONG_CAPTCHA = "验证码错误或已过期";
    static final String NOT_LOGGED_IN = "请先登录";

    private static final long CODE_LIFETIME = TimeUnit.MINUTES.toMillis(10);
    private static final long MONTH = TimeUnit.DAYS.toMillis(30);
    private static final int PRO_PRICE = 2990;     // fen
    private static final int PRO_DISCOUNT = 1990;  // fen, what is charged
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private HttpServer server;
    private int port = 0;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();   // code -> WeChat user
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Package> timePackages = new ArrayList<>();
    private final List<Package> monthPackages = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long nextUserId = 1;
    private int nextOrderId = 1;

    private static class User {
        long id;
        String mobile;
        String email;
        String password;
        String username;
        String wechat;
        boolean pro;
        int remainMinutes;
        long startTime = -1;
        long endTime = -1;
        int maximumMember;
    }

    /** A meeting room the app registered: its owner, members and the minutes counted on it. */
    private static class Room {
        long owner;
        String name;
        int minutes;
        boolean open = true;
        final List<Long> members = new ArrayList<>();
    }

    private static class Code {
        String value;
        long expires;
    }

    private static class Package {
        final String type;
        final int id;
        final String name;
        final String describe;
        final double price;
        final int minutes;
        final int months;
        final int members;

        Package(String type, int id, String name, String describe, double price, int minutes, int months, int members) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.describe = describe;
            this.price = price;
            this.minutes = minutes;
            this.months = months;
            this.members = members;
        }
    }

    private static class Order {
        int id;
        String orderNo;
        long userId;
        Package pkg;           // null: the Pro upgrade
        double amount;         // yuan
        long createAt;
        long payTime;
        boolean paid;
        String invoiceStatus = "unapplied";
    }

    private AccountServer() throws IOException {
        timePackages.add(new Package("time", 1, "300分钟", "会议时长300分钟", 30.0, 300, 0, 0));
        timePackages.add(new Package("time", 2, "1000分钟", "会议时长1000分钟", 90.0, 1000, 0, 0));
        monthPackages.add(new Package("month", 1, "1个月", "一个月内会议不限时长，最多10方", 99.0, 0, 1, 10));
        monthPackages.add(new Package("month", 2, "12个月", "一年内会议不限时长，最多25方", 999.0, 0, 12, 25));
        listen();
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static AccountServer start() throws IOException {
        AccountServer s = new AccountServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * After stop: listens again on the same port with the same users, codes and orders (the end of
     * a network failure).
     */
    public void restart() throws IOException {
        listen();
        server.start();
    }

    /**
     * Base URL for the client, ending in "/".
     */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ---------------------------------------------------------------- calls for the test or host

    /**
     * The last captcha "sent" to a mobile or email, or null.
     */
    public synchronized String lastCode(String account) {
        Code code = codes.get(account);
        return code == null ? null : code.value;
    }

    /**
     * The number of the account's newest order (the one its pay QR names), or null.
     */
    public synchronized String lastOrder(String account) {
        User user = findUser(account);
        String last = null;
        for (Order order : orders.values()) {
            if (user != null && order.userId == user.id) {
                last = order.orderNo;
            }
        }
        return last;
    }

    /**
     * Marks a package order paid, as WeChat pay would tell the real server, and gives the user its
     * package. False for an unknown or already paid order.
     */
    public synchronized boolean markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null || order.paid || order.pkg == null) {
            return false;
        }
        User user = users.get(order.userId);
        if (user == null) {
            return false;
        }
        pay(order);
        Package pkg = order.pkg;
        if ("time".equals(pkg.type)) {
            user.remainMinutes += pkg.minutes;
        } else {
            long from = Math.max(order.payTime, user.endTime);
            if (user.startTime < 0) {
                user.startTime = order.payTime;
            }
            user.endTime = from + pkg.months * MONTH;
            user.maximumMember = Math.max(user.maximumMember, pkg.members);
        }
        return true;
    }

    /**
     * Marks the account's open Pro order paid and turns Pro on. False when the account has no
     * unpaid Pro order.
     */
    public synchronized boolean markProPaid(String account) {
        User user = findUser(account);
        if (user == null) {
            return false;
        }
        for (Order order : orders.values()) {
            if (order.userId == user.id && order.pkg == null && !order.paid) {
                pay(order);
                user.pro = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A code WeChat hands out once the WeChat user wechatUser authorizes the app.
     */
    public synchronized void addWechatCode(String code, String wechatUser) {
        wechatCodes.put(code, wechatUser);
    }

    /**
     * A code that logs account in through WeChat: binds a WeChat user to the account (unless it
     * has one) and hands out the code for it.
     */
    public synchronized void registerWechatCode(String code, String account) {
        User user = findUser(account);
        if (user == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        if (user.wechat == null) {
            user.wechat = "wx-" + user.id;
        }
        wechatCodes.put(code, user.wechat);
    }

    /** Minutes of room time counted on a room (its owner's package pays them); -1: no such room. */
    public synchronized int roomMinutes(String room) {
        Room r = rooms.get(room);
        return r == null ? -1 : r.minutes;
    }

    /** Whether the room was registered and its owner has not closed it. */
    public synchronized boolean roomOpen(String room) {
        Room r = rooms.get(room);
        return r != null && r.open;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = body(exchange.getRequestBody());
            String token = token(exchange.getRequestHeaders().get("Cookie"));
            synchronized (this) {
                reply = route(exchange, path, query, body, token);
            }
        } catch (RuntimeException e) {
            reply = fail(500, "服务器错误: " + e);
        }
        int status = 200;
        if (reply == null) {
            status = 404;
            reply = fail(404, "not found");
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> route(HttpExchange exchange, String path, Map<String, String> q, JsonObject body, String token) {
        User me = token == null ? null : users.get(sessions.get(token));
        switch (path) {
            // captchas and account checks
            case "messageCode/api/sendSmsCaptcha":
                if (findUser(q.get("phone")) != null) {
                    return refuse(MOBILE_TAKEN);
                }
                return sendCode(q.get("phone"), MOBILE);
            case "messageCode/api/sendValidCode":
                return sendCode(q.get("phone"), MOBILE);
            case "messageCode/api/sendEmailCaptcha":
                return sendCode(q.get("email"), EMAIL);
            case "messageCode/api/checkMobile":
                return findUser(q.get("mobile")) != null ? refuse(MOBILE_TAKEN) : ok(true);
            case "messageCode/api/checkEmail":
                return findUser(q.get("email")) != null ? refuse(EMAIL_TAKEN) : ok(true);
            case "messageCode/api/checkSmsCaptcha":
                return ok(codeValid(q.get("phone"), q.get("captcha")));
            case "messageCode/api/checkEmailCaptcha":
                return ok(codeValid(q.get("email"), q.get("captcha")));

            // accounts
            case "register":
                return register(body, MOBILE, MOBILE_TAKEN);
            case "registerByEmail":
                return register(body, EMAIL, EMAIL_TAKEN);
            case "login":
                return login(exchange, str(body, "account"), str(body, "password"));
            case "wxLogin": {
                String wechatUser = wechatCodes.remove(q.get("code"));
                if (wechatUser == null) {
                    return fail(400, "微信授权码无效");
                }
                for (User user : users.values()) {
                    if (wechatUser.equals(user.wechat)) {
                        return session(exchange, user);
                    }
                }
                return fail(400, "该微信未绑定账号");
            }
            case "principal/getCurUser": {
                if (me == null) {
                    return fail(401, NOT_LOGGED_IN);
                }
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", me.id);
                user.put("username", me.username);
                user.put("mobile", me.mobile);
                user.put("email", me.email);
                return ok(user);
            }
            case "logout":
                sessions.remove(token);
                return ok(null);
            case "reset-pwd": {
                String account = str(body, "account");
                User user = findUser(account);
                if (user == null) {
                    return fail(400, NO_ACCOUNT);
                }
                if (!useCode(account, str(body, "captcha"))) {
                    return fail(400, WRONG_CAPTCHA);
                }
                String password = str(body, "password");
                if (!passwordOk(password)) {
                    return fail(400, "密码长度为6到16位");
                }
                user.password = password;
                return ok(null);
            }
            default:
                break;
        }
        if (!known(path)) {
            return null;
        }
        // the rest is the logged-in user's
        if (me == null) {
            return fail(401, NOT_LOGGED_IN);
        }
        switch (path) {
            case "update-pwd": {
                if (!me.password.equals(str(body, "oldPassword"))) {
                    return fail(400, "原" + WRONG_PASSWORD);
                }
                String password = str(body, "newPassword");
                if (!passwordOk(password)) {
                    return fail(400, "密码长度为6到16位");
                }
                me.password = password;
                return ok(null);
            }
            case "user/api/updateApiUserMess": {
                String name = str(body, "username");
                if (name == null || name.trim().isEmpty()) {
                    return refuse("用户名不能为空");
                }
                me.username = name.trim();
                return ok(true);
            }
            case "user/api/setMobile":
                return bind(me, str(body, "mobile"), str(body, "captcha"), MOBILE, MOBILE_TAKEN);
            case "user/api/setEmail":
                return bind(me, str(body, "email"), str(body, "captcha"), EMAIL, EMAIL_TAKEN);
            case "user/api/isBindMobile":
                return ok(me.mobile != null);
            case "user/api/isBindEmail":
                return ok(me.email != null);
            case "user/api/isBindWechat":
                return ok(me.wechat != null);
            case "bindWechat": {
                String wechatUser = wechatCodes.remove(q.get("code"));
                if (wechatUser == null) {
                    return refuse("微信授权码无效");
                }
                for (User user : users.values()) {
                    if (user != me && wechatUser.equals(user.wechat)) {
                        return refuse("该微信已绑定其他账号");
                    }
                }
                me.wechat = wechatUser;
                return ok(true);
            }
            case "user/api/unregister":
                users.remove(me.id);
                sessions.values().removeIf(id -> id == me.id);
                return ok(true);
            case "user/api/isPro":
                return ok(me.pro);
            case "order/api/payPro":
                return payPro(me);
            case "packageTime/api/getPackageTimeList":
                return ok(catalogue(timePackages));
            case "packageMonth/api/getPackageMonthList":
                return ok(catalogue(monthPackages));
            case "user_package/api/getUserPackageInfo": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("free", false);
                info.put("maximumMember", me.maximumMember);
                info.put("startTime", me.startTime);
                info.put("endTime", me.endTime);
                info.put("remainTime", me.remainMinutes);
                return ok(info);
            }
            case "order/api/beginOrder": {
                Package pkg = findPackage(str(body, "packageType"), num(body, "targetId"));
                if (pkg == null) {
                    return fail(400, "套餐不存在");
                }
                Map<String, Object> param = new LinkedHashMap<>();
                param.put("orderSource", num(body, "orderSource"));
                param.put("packageType", pkg.type);
                param.put("targetId", pkg.id);
                Map<String, Object> price = new LinkedHashMap<>();
                price.put("param", param);
                price.put("playAmount", pkg.price);
                price.put("refundAmount", 0);
                price.put("totalAmount", pkg.price);
                return ok(price);
            }
            case "order/api/sponsorOrderPayment": {
                Package pkg = findPackage(str(body, "packageType"), num(body, "targetId"));
                if (pkg == null) {
                    return fail(400, "套餐不存在");
                }
                Order order = newOrder(me, pkg, pkg.price);
                Map<String, Object> data = payData(order);
                data.put("price", pkg.price);
                Map<String, Object> orderData = new LinkedHashMap<>();
                orderData.put("orderNo", order.orderNo);
                data.put("orderData", orderData);
                return ok(mapOf("data", data));
            }
            case "order/api/checkOrderStatus": {
                Order order = orders.get(q.get("orderNo"));
                if (order == null || order.userId != me.id) {
                    return fail(404, "订单不存在");
                }
                return ok(order.paid ? "success" : "notpay");
            }
            case "order/api/getOrderList":
                return orderList(me, num(body, "pageNum"), num(body, "pageSize"));
            case "invoice/api/applyInvoices":
                return applyInvoices(me, body);
            case "room/api/insertRoom": {
                Room room = new Room();
                room.owner = me.id;
                room.name = str(body, "roomName");
                rooms.put(str(body, "roomId"), room);
                return ok(0L);
            }
            case "room/api/updateTimeConsum": {
                Room room = rooms.get(str(body, "room"));
                if (room == null || !room.open || room.owner != me.id) {
                    return fail(400, "会议不存在");
                }
                int minutes = num(body, "minutes");
                room.minutes += minutes;
                if (me.endTime < System.currentTimeMillis()) {
                    me.remainMinutes = Math.max(0, me.remainMinutes - minutes);
                }
                return ok((long) me.remainMinutes);
            }
            case "room_members/api/joinRoom":
            case "room_members/api/leaveRoom": {
                Room room = rooms.get(str(body, "room"));
                if (room == null || !room.open) {
                    return refuse("会议不存在");
                }
                room.members.remove(me.id);
                if (path.endsWith("joinRoom")) {
                    room.members.add(me.id);
                }
                return ok(true);
            }
            case "room/user/close": {
                Room room = rooms.get(q.get("name"));
                if (room == null || room.owner != me.id) {
                    return refuse("会议不存在");
                }
                room.open = false;
                room.members.clear();
                return ok(true);
            }
            case "user/ability/room":
                // high quality video comes with a month package in force
                return ok(me.endTime > System.currentTimeMillis());
            default:
                return null;
        }
    }

    private static boolean known(String path) {
        switch (path) {
            case "update-pwd":
            case "user/api/updateApiUserMess":
            case "user/api/setMobile":
            case "user/api/setEmail":
            case "user/api/isBindMobile":
            case "user/api/isBindEmail":
            case "user/api/isBindWechat":
            case "bindWechat":
            case "user/api/unregister":
            case "user/api/isPro":
            case "order/api/payPro":
            case "packageTime/api/getPackageTimeList":
            case "packageMonth/api/getPackageMonthList":
            case "user_package/api/getUserPackageInfo":
            case "order/api/beginOrder":
            case "order/api/sponsorOrderPayment":
            case "order/api/checkOrderStatus":
            case "order/api/getOrderList":
            case "invoice/api/applyInvoices":
            case "room/api/insertRoom":
            case "room/api/updateTimeConsum":
            case "room_members/api/joinRoom":
            case "room_members/api/leaveRoom":
            case "room/user/close":
            case "user/ability/room":
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- accounts

    private User findUser(String account) {
        if (account == null) {
            return null;
        }
        for (User user : users.values()) {
            if (account.equals(user.mobile) || account.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> register(JsonObject body, Pattern format, String taken) {
        String account = str(body, "account");
        if (account == null || !format.matcher(account).matches()) {
            return fail(400, "账号格式错误");
        }
        if (findUser(account) != null) {
            return fail(400, taken);
        }
        String password = str(body, "password");
        if (!passwordOk(password)) {
            return fail(400, "密码长度为6到16位");
        }
        if (!useCode(account, str(body, "messageCode"))) {
            return fail(400, WRONG_CAPTCHA);
        }
        User user = new User();
        user.id = nextUserId++;
        if (format == MOBILE) {
            user.mobile = account;
        } else {
            user.email = account;
        }
        user.password = password;
        users.put(user.id, user);
        return ok(account);
    }

    private Map<String, Object> login(HttpExchange exchange, String account, String password) {
        User user = findUser(account);
        if (user == null) {
            return fail(400, NO_ACCOUNT);
        }
        if (!user.password.equals(password)) {
            return fail(400, WRONG_PASSWORD);
        }
        return session(exchange, user);
    }

    private Map<String, Object> session(HttpExchange exchange, User user) {
        String token = randomHex(16);
        sessions.put(token, user.id);
        exchange.getResponseHeaders().add("Set-Cookie", "access-token=" + token + "; Path=/; HttpOnly");
        return ok(token);
    }

    private Map<String, Object> bind(User me, String account, String captcha, Pattern format, String taken) {
        if (account == null || !format.matcher(account).matches()) {
            return refuse("账号格式错误");
        }
        User owner = findUser(account);
        if (owner != null && owner != me) {
            return refuse(taken);
        }
        if (!useCode(account, captcha)) {
            return refuse(WRONG_CAPTCHA);
        }
        if (format == MOBILE) {
            me.mobile = account;
        } else {
            me.email = account;
        }
        return ok(true);
    }

    private static boolean passwordOk(String password) {
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    // ---------------------------------------------------------------- captchas

    private Map<String, Object> sendCode(String account, Pattern format) {
        if (account == null || !format.matcher(account).matches()) {
            return refuse("账号格式错误");
        }
        Code code = new Code();
        code.value = String.format("%06d", random.nextInt(1000000));
        code.expires = System.currentTimeMillis() + CODE_LIFETIME;
        codes.put(account, code);
        return ok(true);
    }

    private boolean codeValid(String account, String value) {
        Code code = account == null ? null : codes.get(account);
        return code != null && code.value.equals(value) && System.currentTimeMillis() < code.expires;
    }

    private boolean useCode(String account, String value) {
        if (!codeValid(account, value)) {
            return false;
        }
        codes.remove(account);
        return true;
    }

    // ---------------------------------------------------------------- Pro, packages, orders

    private Map<String, Object> payPro(User me) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (me.pro) {
            result.put("success", false);
            Map<String, Object> reply = ok(result);
            reply.put("msg", "已经是Pro用户");
            return reply;
        }
        Order open = null;
        for (Order order : orders.values()) {
            if (order.userId == me.id && order.pkg == null && !order.paid) {
                open = order;
            }
        }
        if (open == null) {
            open = newOrder(me, null, PRO_DISCOUNT / 100.0);
        }
        Map<String, Object> data = payData(open);
        data.put("price", PRO_PRICE);
        data.put("discount", PRO_DISCOUNT);
        result.put("success", true);
        result.put("data", data);
        return ok(result);
    }

    private Package findPackage(String type, int id) {
        for (Package pkg : "month".equals(type) ? monthPackages : timePackages) {
            if (pkg.id == id && pkg.type.equals(type)) {
                return pkg;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> catalogue(List<Package> packages) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Package pkg : packages) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", pkg.id);
            item.put("name", pkg.name);
            item.put("describe", pkg.describe);
            item.put("price", pkg.price);
            list.add(item);
        }
        return list;
    }

    private Order newOrder(User me, Package pkg, double amount) {
        Order order = new Order();
        order.id = nextOrderId++;
        order.createAt = System.currentTimeMillis();
        order.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.createAt))
                + String.format("%06d", order.id) + randomDigits(6);
        order.userId = me.id;
        order.pkg = pkg;
        order.amount = amount;
        orders.put(order.orderNo, order);
        return order;
    }

    private void pay(Order order) {
        order.paid = true;
        order.payTime = System.currentTimeMillis();
    }

    private Map<String, Object> payData(Order order) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("partnerId", "standin");
        data.put("prepayId", "wx" + order.orderNo);
        try {
            data.put("codeUrl", URLEncoder.encode("weixin://wxpay/bizpayurl?pr=" + order.orderNo, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    private Map<String, Object> orderList(User me, int pageNum, int pageSize) {
        List<Order> paid = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.userId == me.id && order.paid) {
                paid.add(0, order);   // newest first
            }
        }
        pageNum = Math.max(pageNum, 1);
        pageSize = pageSize <= 0 ? 50 : pageSize;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (pageNum - 1) * pageSize; i < paid.size() && list.size() < pageSize; i++) {
            Order order = paid.get(i);
            String name = order.pkg == null ? "Pro" : order.pkg.name;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", order.id);
            item.put("orderSn", order.orderNo);
            item.put("orderDesc", "购买" + name);
            item.put("packageName", name);
            item.put("orderType", order.pkg == null ? "pro" : order.pkg.type);
            item.put("payStatus", "1");
            item.put("payableAmount", order.amount);
            item.put("createAt", String.valueOf(order.createAt));
            item.put("payTime", String.valueOf(order.payTime));
            item.put("completeTime", String.valueOf(order.payTime));
            item.put("invoiceStatus", order.invoiceStatus);
            item.put("username", me.username);
            list.add(item);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("extra", new LinkedHashMap<>());
        page.put("list", list);
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("total", paid.size());
        return ok(page);
    }

    private Map<String, Object> applyInvoices(User me, JsonObject body) {
        for (String field : new String[]{"invoiceTitle", "taxNumber", "consignee", "shippingAddress", "consigneeMobile"}) {
            String value = str(body, field);
            if (value == null || value.trim().isEmpty()) {
                return refuse("发票信息不完整: " + field);
            }
        }
        String orderSns = str(body, "orderSns");
        List<Order> invoiced = new ArrayList<>();
        for (String orderNo : orderSns == null ? new String[0] : orderSns.split(",")) {
            Order order = orders.get(orderNo.trim());
            if (order == null || order.userId != me.id || !order.paid) {
                return refuse("订单不存在或未支付: " + orderNo);
            }
            if (!"unapplied".equals(order.invoiceStatus)) {
                return refuse("该订单已申请发票: " + orderNo);
            }
            invoiced.add(order);
        }
        if (invoiced.isEmpty()) {
            return refuse("没有订单");
        }
        for (Order order : invoiced) {
            order.invoiceStatus = "applying";
        }
        return ok(true);
    }

    // ---------------------------------------------------------------- envelope and parsing

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 200);
        reply.put("msg", "ok");
        reply.put("result", result);
        return reply;
    }

    private static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }

    /**
     * A yes-or-no request answered no, with the reason.
     */
    private static Map<String, Object> refuse(String msg) {
        Map<String, Object> reply = fail(400, msg);
        reply.put("result", false);
        return reply;
    }

    private static Map<String, Object> mapOf(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject body(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement element = JsonParser.parseString(text);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String token(List<String> cookies) {
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith("access-token=") && part.length() > "access-token=".length()) {
                    return part.substring("access-token=".length());
                }
            }
        }
        return null;
    }

    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
