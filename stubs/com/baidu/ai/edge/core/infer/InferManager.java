/*
 * Stand-in for Baidu EasyEdge (com.baidu.ai.edge.core.infer), not served by any registry. The SDK
 * runs its OCR model in a native engine that is licensed by serial number; neither the engine nor
 * a licence exists here, so opening a manager refuses as the SDK does without them (CallException),
 * after checking that the configured model is present.
 */
package com.baidu.ai.edge.core.infer;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.ai.edge.core.base.CallException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class InferManager {
    public static final int ERROR_MODEL = 2001;
    public static final int ERROR_LICENSE = 3001;

    private boolean destroyed;

    public InferManager(Context context, InferConfig config, String serialNum) throws CallException {
        String model = config.getModelFileAssetPath();
        if (model != null) {
            try (InputStream in = context.getAssets().open(model)) {
                in.read();
            } catch (IOException e) {
                throw new CallException(ERROR_MODEL, "model not found: " + model, e);
            }
        }
        if (serialNum == null || serialNum.isEmpty()) {
            throw new CallException(ERROR_LICENSE, "no serial number: the inference engine is not licensed");
        }
        throw new CallException(ERROR_LICENSE, "serial number refused: no licensed inference engine on this device");
    }

    public List<OcrResultModel> ocr(Bitmap bitmap, float threshold) throws CallException {
        throw new CallException(destroyed ? ERROR_MODEL : ERROR_LICENSE, "the inference engine is not running");
    }

    public void destroy() {
        destroyed = true;
    }
}
