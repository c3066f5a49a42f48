/*
 * Stand-in for the app server (com.obtenor.paint.network.XService), which no one serves here.
 * Bound to 127.0.0.1 on a free port; point the app at url() with -Ddraw.app.server=<url>.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class AppServer {
    private final HttpServer server;
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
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
