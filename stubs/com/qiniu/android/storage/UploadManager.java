/*
 * Stand-in for the Qiniu Android SDK's upload client: the only version a registry serves, 7.3.15,
 * is built on OkHttp 3 internals that OkHttp 4, which the app's own code needs, no longer has.
 * Written from the callers: syncPut of bytes or a file under a key with an upload token, as the
 * storage's form upload takes them (a multipart POST of token, key and file to the zone's first
 * upload host), through OkHttp 4 and the configured resolver. Every upload is a form upload.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final Configuration config;
    private final OkHttpClient client;

    public UploadManager(Configuration config) {
        this.config = config;
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.responseTimeout, TimeUnit.SECONDS);
        if (config.dns != null) {
            b.dns(config.dns::lookup);
        }
        client = b.build();
    }

    /**
     * The options argument is ignored in this stub, so custom parameters, the mime type, progress
     * reporting and cancellation never take effect, unlike the Qiniu SDK, which applies what
     * UploadOptions carries.
     */
    public ResponseInfo syncPut(byte[] data, String key, String token, UploadOptions options) {
        return put(RequestBody.create(data, OCTET_STREAM), data.length, key, token);
    }

    public ResponseInfo syncPut(File file, String key, String token, UploadOptions options) {
        if (!file.isFile()) {
            return new ResponseInfo(ResponseInfo.NetworkError, "no file " + file, 0);
        }
        return put(RequestBody.create(file, OCTET_STREAM), file.length(), key, token);
    }

    public ResponseInfo syncPut(String filePath, String key, String token, UploadOptions options) {
        return syncPut(new File(filePath), key, token, options);
    }

    private ResponseInfo put(RequestBody file, long size, String key, String token) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null) {
            form.addFormDataPart("key", key);
        }
        form.addFormDataPart("file", key != null ? key : "?", file);
        // Only this first host is ever tried, and a failed request is not retried on the zone's
        // other hosts, whereas the Qiniu SDK moves on to further upload hosts when one fails.
        String url = (config.useHttps ? "https://" : "http://") + config.zone.upDomains[0] + "/";
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (response.isSuccessful()) {
                return new ResponseInfo(response.code(), null, size);
            }
            String error = body;
            try {
                error = new JSONObject(body).optString("error", body);
            } catch (Exception notJson) {
                // the body itself is the message
            }
            return new ResponseInfo(response.code(), error, size);
        } catch (IOException e) {
            return new ResponseInfo(ResponseInfo.NetworkError, e.toString(), size);
        }
    }
}
