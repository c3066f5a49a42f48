/*
 * Stand-in for the Qiniu object storage's form-upload host (what com.qiniu.android.storage
 * .UploadManager posts to), which no one serves here. Bound to 127.0.0.1 on a free port; point the
 * app at host() with -Ddraw.qiniu.host=<host:port>. It takes multipart POSTs with the fields token,
 * key and file, checks the upload token against the access and secret key it was started with
 * (ak:urlsafe-base64(HMAC-SHA1(sk, policy)):policy, with the policy's deadline in the future), keeps
 * the file under "<bucket>/<key>" and answers 200 {"hash", "key"} with an X-Reqid header; a bad
 * token gets 401, a missing field 400, as the real host does.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QiniuStorage {
    private final HttpServer server;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, byte[]> objects = new LinkedHashMap<>();

    private QiniuStorage(String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static QiniuStorage start(String accessKey, String secretKey) throws IOException {
        return new QiniuStorage(accessKey, secretKey);
    }

    public void stop() {
        server.stop(0);
    }

    /** The upload host as the client's zone takes it: host:port, no scheme. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored object "<bucket>/<key>", or null. */
    public synchronized byte[] get(String bucketAndKey) {
        return objects.get(bucketAndKey);
    }

    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(ex.getRequestMethod()) || type == null || !type.contains("boundary=")) {
                reply(ex, 405, error("only multipart form upload"));
                return;
            }
            Map<String, byte[]> parts = parseMultipart(readAll(ex.getRequestBody()),
                    type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            byte[] token = parts.get("token");
            byte[] file = parts.get("file");
            if (token == null || file == null) {
                reply(ex, 400, error("file or token is missing"));
                return;
            }
            String bucket = bucketOf(new String(token, StandardCharsets.UTF_8));
            if (bucket == null) {
                reply(ex, 401, error("bad token"));
                return;
            }
            byte[] k = parts.get("key");
            // Without a key field the object is stored under this stub's SHA-1 hash, while Qiniu
            // names such an object by its own etag, so the keys differ from those the real host
            // would give.
            String key = k != null ? new String(k, StandardCharsets.UTF_8) : hash(file);
            synchronized (this) {
                objects.put(bucket + "/" + key, file);
            }
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash(file));
            o.addProperty("key", key);
            reply(ex, 200, o.toString());
        } catch (Exception e) {
            reply(ex, 500, error(String.valueOf(e)));
        }
    }

    /** The bucket the token grants, or null when its key, signature or deadline is wrong. */
    private String bucketOf(String token) throws Exception {
        String[] t = token.split(":");
        if (t.length != 3 || !t[0].equals(accessKey)) return null;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String sign = Base64.getUrlEncoder().encodeToString(mac.doFinal(t[2].getBytes(StandardCharsets.UTF_8)));
        if (!sign.equals(t[1])) return null;
        JsonObject policy = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) return null;
        // Only deadline and scope are read here. The key part of a "bucket:key" scope is dropped,
        // so any key is accepted. Qiniu limits such a token to that key and also applies other
        // policy fields such as returnBody and insertOnly, which this stub ignores, so it always
        // answers {hash, key}.
        return policy.get("scope").getAsString().split(":")[0];
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delimiter = "--" + boundary;
        int at = s.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            int headersEnd = s.indexOf("\r\n\r\n", start);
            String headers = s.substring(start, headersEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, s.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next + 2;
        }
        return parts;
    }

    /**
     * This is the URL-safe Base64 of a plain SHA-1 over the whole file. Qiniu's "hash" is its
     * etag, which is computed differently, so a client checking it against a locally computed
     * Qiniu etag will not match here.
     */
    private static String hash(byte[] data) throws Exception {
        return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
