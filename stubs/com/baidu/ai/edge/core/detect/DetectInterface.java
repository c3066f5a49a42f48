/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.detect), not served by any registry:
 * the object-detection interface DetectOnline implements, with its result listener.
 */
package com.baidu.ai.edge.core.detect;

import android.graphics.Bitmap;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.IStatisticsResultModel;

import java.util.List;

public interface DetectInterface {

    interface OnResultListener {
        void onResult(List<DetectionResultModel> results);

        void onError(BaseException e);
    }

    List<DetectionResultModel> detect(Bitmap bitmap) throws BaseException;

    List<DetectionResultModel> detect(Bitmap bitmap, float threshold) throws BaseException;

    void detect(Bitmap bitmap, float threshold, OnResultListener listener);

    IStatisticsResultModel detectPro(Bitmap bitmap) throws BaseException;

    void destroy() throws BaseException;
}
