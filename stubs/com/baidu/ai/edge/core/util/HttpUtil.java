/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.util), not served by any registry:
 * post sends the bitmap (JPEG, base64) and the parameters as a JSON body to the online model's URL
 * (set by BaseOnline) with "?access_token=<token>", and returns the response body.
 */
package com.baidu.ai.edge.core.util;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpUtil {
    private static volatile String apiUrl;

    private HttpUtil() {
    }

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public static String post(String accessToken, Bitmap bitmap, Map<String, Float> params) throws IOException {
        if (apiUrl == null) {
            throw new IOException("no online model URL");
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("image", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
            for (Map.Entry<String, Float> e : params.entrySet()) {
                json.put(e.getKey(), e.getValue().doubleValue());
            }
            body = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String sep = apiUrl.contains("?") ? "&" : "?";
        URL url = new URL(apiUrl + sep + "access_token=" + URLEncoder.encode(accessToken, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
