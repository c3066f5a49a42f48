/*
 * Holds run parameters for DDK models on top of BaseConfig. It adds an optional asset path read
 * from the JSON key model_file_asset_path_v200, and it fixes dataLayout to CHW, both in the
 * no-argument constructor and after JSON parsing.
 */
package com.baidu.ai.edge.core.ddk;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;
import com.baidu.ai.edge.core.base.CallException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DDK模型的运行参数
 */
public class DDKConfig extends BaseConfig {

    private String modelFileAssetPathV200;

    public DDKConfig() {
        dataLayout = "CHW";
    }

    public DDKConfig(String configFileName) throws CallException {
        super(configFileName);
    }

    public DDKConfig(AssetManager mgr, String configFileName) throws CallException {
        super(mgr, configFileName);
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // The key is optional; when it is absent the field keeps its earlier value, which is null
        // unless the setter was called.
        if (jsonObject.has("model_file_asset_path_v200")) {
            modelFileAssetPathV200 = jsonObject.getString("model_file_asset_path_v200");
        }
        // Assigned after super.parseJson, so any layout the base parser read is replaced and
        // parsed configs end up CHW.
        dataLayout = "CHW";
    }

    public String getModelFileAssetPathV200() {
        return modelFileAssetPathV200;
    }

    public void setModelFileAssetPathV200(String modelFileAssetPathV200) {
        this.modelFileAssetPathV200 = modelFileAssetPathV200;
    }
}
