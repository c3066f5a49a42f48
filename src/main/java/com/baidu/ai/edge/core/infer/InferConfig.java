package com.baidu.ai.edge.core.infer;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;
import com.baidu.ai.edge.core.base.CallException;
import com.baidu.ai.edge.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载模型配置
 * <p>
 * 配置模型文件路径等信息
 * </p>
 */
public class InferConfig extends BaseConfig {
    /**
     * 参数文件名
     */
    private String paramFileAssetPath;
    /**
     * 参数文件绝对路径
     */
    private String paramFilePath;
    /**
     * 线程数
     */
    private int thread = 0;

    /**
     * 是否为opt模型，opt模型不需要单独的参数文件
     */
    private boolean optModel;

    /**
     * 初始化
     *
     * @param assetManager  AssetManager
     * @param assetFilePath 模型配置文件名
     */
    public InferConfig(AssetManager assetManager, String assetFilePath) throws CallException {
        super(assetManager, assetFilePath);
    }

    /**
     * 模型文件路径
     *
     * @param filePath 模型配置文件绝对路径
     */
    public InferConfig(String filePath) throws CallException {
        super(filePath);
    }

    @Override
    protected void parseJson(JSONObject object) throws JSONException {
        // A missing key means non-opt. The asset path is required only then, and getString throws
        // JSONException if it is absent.
        optModel = object.optBoolean("is_opt_model", false);
        if (!optModel) {
            paramFileAssetPath = object.getString("param_file_asset_path");
        }
        // The layout is fixed to CHW whatever the JSON holds.
        dataLayout = "CHW";
    }

    /**
     * 获取参数文件资产路径
     *
     * @return assets目录下的模型参数文件名。
     */
    public String getParamFileAssetPath() {
        if (paramFileAssetPath == null && paramFilePath != null) {
            //获取file://开头的路径
            if (!paramFilePath.startsWith("file://")) {
                // This rewrites the stored field, so getParamFilePath also returns the prefixed
                // form afterwards. The check stops repeated calls from adding the prefix twice.
                paramFilePath = "file://" + paramFilePath;
            }
            return paramFilePath;
        }
        return paramFileAssetPath;
    }

    /**
     * 获取参数文件的文件路径
     *
     * @return 模型参数文件的文件路径。
     */
    public String getParamFilePath() {
        return paramFilePath;
    }

    /**
     * 获取线程数
     *
     * @return 配置的线程数，未设置时为推理核心数
     */
    public int getThread() {
        // Zero means unset, so it is replaced once by the core count and cached. setThread(0)
        // restores the default on the next call.
        if (thread == 0) {
            thread = Util.getInferCores();
        }
        return thread;
    }

    public boolean isOptModel() {
        return optModel;
    }

    /**
     * 设置参数文件资产路径
     *
     * @param paramFileAssetPath 参数文件在assets中的路径
     */
    public void setParamFileAssetPath(String paramFileAssetPath) {
        this.paramFileAssetPath = paramFileAssetPath;
    }

    /**
     * 设置参数文件路径
     *
     * @param paramFilePath 参数文件路径
     */
    public void setParamFilePath(String paramFilePath) {
        // Clearing the asset path lets getParamFileAssetPath fall back to this file path.
        this.paramFileAssetPath = null;
        this.paramFilePath = paramFilePath;
    }

    /**
     * 设置线程数
     *
     * @param thread 线程数
     */
    public void setThread(int thread) {
        this.thread = thread;
    }
}
