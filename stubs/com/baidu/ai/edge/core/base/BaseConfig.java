/*
 * Stand-in for Baidu EasyEdge (com.baidu.ai.edge.core.base), not served by any registry: a model
 * configuration read from a JSON file in the assets or on disk; subclasses read their own keys.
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

public abstract class BaseConfig {
    public static final int ERROR_CONFIG = 1001;

    protected String dataLayout;
    protected String modelFileAssetPath;
    protected String configPath;

    protected BaseConfig(AssetManager assetManager, String assetFilePath) throws CallException {
        configPath = assetFilePath;
        try (InputStream in = assetManager.open(assetFilePath)) {
            parse(read(in));
        } catch (IOException e) {
            throw new CallException(ERROR_CONFIG, "model config not found: " + assetFilePath, e);
        }
    }

    protected BaseConfig(String filePath) throws CallException {
        configPath = filePath;
        try (InputStream in = new FileInputStream(filePath)) {
            parse(read(in));
        } catch (IOException e) {
            throw new CallException(ERROR_CONFIG, "model config not found: " + filePath, e);
        }
    }

    private void parse(String json) throws CallException {
        try {
            JSONObject object = new JSONObject(json);
            modelFileAssetPath = object.optString("model_file_asset_path", null);
            parseJson(object);
        } catch (JSONException e) {
            throw new CallException(ERROR_CONFIG, "bad model config: " + configPath, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected abstract void parseJson(JSONObject object) throws JSONException;

    public String getDataLayout() {
        return dataLayout;
    }

    public String getModelFileAssetPath() {
        return modelFileAssetPath;
    }
}
