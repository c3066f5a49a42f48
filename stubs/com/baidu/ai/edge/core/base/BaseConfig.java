/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.base), not served by any registry: a
 * model config read from a JSON file, by path (BaseConfig(String)) or from the app's assets
 * (BaseConfig(AssetManager, String)), then handed to parseJson, which subclasses extend
 * (InferConfig, DDKConfig). The base reads "data_layout" (default "CHW").
 * A file that cannot be read gives CallException 1001; JSON that cannot be parsed, 1002.
 */
package com.baidu.ai.edge.core.base;

import android.content.res.AssetManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BaseConfig {
    public static final int ERROR_READ_CONFIG = 1001;
    public static final int ERROR_PARSE_CONFIG = 1002;

    protected String dataLayout = "CHW";

    public BaseConfig() {
    }

    public BaseConfig(String filePath) throws CallException {
        String path = filePath != null && filePath.startsWith("file://") ? filePath.substring(7) : filePath;
        try (InputStream in = new FileInputStream(path)) {
            parse(read(in), filePath);
        } catch (IOException e) {
            throw new CallException(ERROR_READ_CONFIG, "cannot read config " + filePath, e);
        }
    }

    public BaseConfig(AssetManager assetManager, String assetFilePath) throws CallException {
        try (InputStream in = assetManager.open(assetFilePath)) {
            parse(read(in), assetFilePath);
        } catch (IOException e) {
            throw new CallException(ERROR_READ_CONFIG, "cannot read config asset " + assetFilePath, e);
        }
    }

    protected void parseJson(JSONObject object) throws JSONException {
        dataLayout = object.optString("data_layout", "CHW");
    }

    public String getDataLayout() {
        return dataLayout;
    }

    private void parse(String text, String name) throws CallException {
        try {
            parseJson(new JSONObject(text));
        } catch (JSONException e) {
            throw new CallException(ERROR_PARSE_CONFIG, "cannot parse config " + name, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
