// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.http.HttpResponseException): a refused
// drive request, with its HTTP status code and the drive's error text as message.
package com.huawei.cloud.base.http;

import java.io.IOException;

public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
