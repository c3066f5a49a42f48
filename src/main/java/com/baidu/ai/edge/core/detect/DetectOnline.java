/*
 * Runs object detection against a remote HTTP service. The listener overload starts a worker
 * thread that gets an access token, posts the bitmap with a threshold parameter through HttpUtil,
 * and turns the JSON "results" array into DetectionResultModel objects with a label, confidence
 * and bounding Rect. The caller hears back only through OnResultListener, from that worker thread:
 * onResult with the list, or onError with code 5000 (no token), 5001 (IOException) or 5002
 * (JSONException). The synchronous detect overloads and detectPro return null, and destroy does
 * nothing.
 */
package com.baidu.ai.edge.core.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.BaseOnline;
import com.baidu.ai.edge.core.base.IStatisticsResultModel;
import com.baidu.ai.edge.core.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线检测，仅支持异步检测接口
 */
public class DetectOnline extends BaseOnline implements DetectInterface {

    /**
     * Needed only so getAccessToken can be called on the worker thread.
     */
    private Context context;

    public DetectOnline(String apiUrl, String apiKey, String secretKey, Context context) {
        super(apiUrl, apiKey, secretKey);
        this.context = context;
    }

    @Override
    public List<DetectionResultModel> detect(Bitmap bitmap) throws BaseException {
        return null;
    }

    @Override
    public List<DetectionResultModel> detect(Bitmap bitmap, float threshold) throws BaseException {
        return null;
    }

    @Override
    public void detect(final Bitmap bitmap, final float threshold, final OnResultListener listener) {
        // Each call starts its own thread, so the listener is called off the caller's thread and
        // concurrent calls run in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no token comes back, the listener gets error 5000 and returns before
                    // any network request.
                    String accessToken = getAccessToken(context);
                    if (accessToken == null) {
                        listener.onError(new BaseException(5000, "get accessToken error"));
                        return;
                    }

                    // The threshold is the only request parameter, sent under the key "threshold".
                    Map<String, Float> paramMap = new HashMap<String, Float>();
                    paramMap.put("threshold", threshold);
                    String result = HttpUtil.post(getAccessToken(context), bitmap, paramMap);
                    List<DetectionResultModel> resultModelList = new ArrayList<DetectionResultModel>();
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "results" key or wrong field types throw JSONException, which
                    // becomes error 5002. An empty array gives an empty list to onResult.
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmpObject = jsonArray.getJSONObject(i);
                        DetectionResultModel resultModel = new DetectionResultModel();
                        resultModel.setLabel(tmpObject.getString("name"));
                        // The score is read as a double and narrowed to float.
                        resultModel.setConfidence((float)tmpObject.getDouble("score"));
                        Rect rect = new Rect();
                        int left = tmpObject.getJSONObject("location").getInt("left");
                        int top = tmpObject.getJSONObject("location").getInt("top");
                        // The service gives left, top, width and height, but Rect needs right and
                        // bottom. For example, left 10, top 20, width 30 and height 40 give
                        // Rect(10, 20, 40, 60).
                        rect.set(left, top,
                                left + tmpObject.getJSONObject("location").getInt("width"),
                                top + tmpObject.getJSONObject("location").getInt("height"));
                        resultModel.setBounds(rect);
                        resultModelList.add(resultModel);
                    }
                    listener.onResult(resultModelList);
                } catch (IOException e) {
                    listener.onError(new BaseException(5001, "network error", e));
                } catch (JSONException e) {
                    listener.onError(new BaseException(5002, "response error", e));
                }
            }
        }).start();
    }

    @Override
    public IStatisticsResultModel detectPro(Bitmap bitmap) throws BaseException {
        return null;
    }

    @Override
    public void destroy() throws BaseException {
    }
}
