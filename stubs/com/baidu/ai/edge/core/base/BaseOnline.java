/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.base), not served by any registry: the
 * base of the online (HTTP) models. It keeps the service URL and keys and hands the URL to HttpUtil.
 * getAccessToken gives null: the SDK gets its token from Baidu's OAuth service, which no run here may
 * reach, and this stand-in runs no token service (DetectOnline then reports error 5000).
 */
package com.baidu.ai.edge.core.base;

import android.content.Context;

import com.baidu.ai.edge.core.util.HttpUtil;

public class BaseOnline {
    protected final String apiUrl;
    protected final String apiKey;
    protected final String secretKey;

    public BaseOnline(String apiUrl, String apiKey, String secretKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        HttpUtil.setApiUrl(apiUrl);
    }

    protected String getAccessToken(Context context) {
        return null;
    }
}
