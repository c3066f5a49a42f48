/*
 * Stand-in for the app server (com.obtenor.paint.network.XService), which no one serves here.
 * Bound to 127.0.0.1 on a free port; point the app at url() with -Ddraw.app.server=<url>.
 * - GET /v1/apk/{package}: the version check, answered from the versions it holds (release):
 *   {force, latest, url, md5} of the newest one, 404 if it holds none of the package.
 * - GET /apk/{package}/{versionCode}.apk: that version's bytes (the url above); a request with
 *   "Range: bytes=N-" gets them from N on, as the app resumes a download.
 * - POST /v1/note: keeps a shared note (the JSON the QR share sends: title, images, name, time,
 *   psw) and answers its id as plain text; the app puts that id into the note's web address.
 * - The device-sign answers always refuse: /v1/sign/ and /v1/check_sign/ give status 1 (neither
 *   signed nor unknown), /v1/check/ and /v1/gv_check/ give signed "false".
 * Any other path is 404.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final Pattern VERSION = Pattern.compile("^/v1/apk/([^/]+)/?$");
    private static final Pattern APK = Pattern.compile("^/apk/([^/]+)/(\\d+)\\.apk$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-");

    private final HttpServer server;
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();
    // package -> version code -> APK bytes
    private final Map<String, TreeMap<Integer, byte[]>> versions = new LinkedHashMap<>();

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start() throws IOException {
        return new AppServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The shared notes by id, in the order they came. */
    public synchronized Map<String, JsonObject> notes() {
        return new LinkedHashMap<>(notes);
    }

    /** Publishes a version of a package; the version check then offers the newest one held. */
    public synchronized void release(String pkg, int versionCode, byte[] apk) {
        versions.computeIfAbsent(pkg, p -> new TreeMap<>()).put(versionCode, apk.clone());
    }

    /** Takes every version back. */
    public synchronized void clearVersions() {
        versions.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Matcher m;
            if (path.equals("/v1/note") && ex.getRequestMethod().equals("POST")) {
                JsonObject note = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
                if (!note.has("images") || !note.has("psw")) {
                    reply(ex, 400, "text/plain", "images and psw are required");
                    return;
                }
                String id;
                synchronized (this) {
                    id = "n" + (notes.size() + 1);
                    notes.put(id, note);
                }
                reply(ex, 200, "text/plain", id);
            } else if ((m = VERSION.matcher(path)).matches()) {
                versionInfo(ex, m.group(1));
            } else if ((m = APK.matcher(path)).matches()) {
                apk(ex, m.group(1), Integer.parseInt(m.group(2)));
            } else if (path.equals("/v1/sign/") || path.equals("/v1/check_sign/")) {
                reply(ex, 200, "application/json", "{\"status\":1,\"name\":\"\",\"info\":\"\"}");
            } else if (path.equals("/v1/check/") || path.equals("/v1/gv_check/")) {
                reply(ex, 200, "application/json", "{\"signed\":\"false\",\"mac\":\"\",\"info\":\"\"}");
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private void versionInfo(HttpExchange ex, String pkg) throws IOException {
        Map.Entry<Integer, byte[]> latest;
        synchronized (this) {
            TreeMap<Integer, byte[]> held = versions.get(pkg);
            latest = held == null ? null : held.lastEntry();
        }
        if (latest == null) {
            reply(ex, 404, "text/plain", "no version of " + pkg);
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("force", "0");
        info.addProperty("latest", String.valueOf(latest.getKey()));
        info.addProperty("url", url() + "apk/" + pkg + "/" + latest.getKey() + ".apk");
        info.addProperty("md5", md5(latest.getValue()));
        reply(ex, 200, "application/json", info.toString());
    }

    private void apk(HttpExchange ex, String pkg, int versionCode) throws IOException {
        byte[] bytes;
        synchronized (this) {
            TreeMap<Integer, byte[]> held = versions.get(pkg);
            bytes = held == null ? null : held.get(versionCode);
        }
        if (bytes == null) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.find()) {
            from = (int) Math.min(Long.parseLong(m.group(1)), bytes.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        int length = bytes.length - from;
        ex.sendResponseHeaders(m != null && from > 0 ? 206 : 200, length == 0 ? -1 : length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes, from, length);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
