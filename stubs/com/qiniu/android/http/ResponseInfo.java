/*
 * Stand-in for the Qiniu Android SDK's upload client (see UploadManager): the answer to one
 * upload, as its callers read it.
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    /** The request never got an answer. */
    public static final int NetworkError = -1;

    /** The HTTP status, or NetworkError. */
    public final int statusCode;
    /** The storage's error message, or the failure's; null after a success. */
    public final String error;
    /** The bytes sent. */
    public final long totalSize;

    public ResponseInfo(int statusCode, String error, long totalSize) {
        this.statusCode = statusCode;
        this.error = error;
        this.totalSize = totalSize;
    }

    @Override
    public String toString() {
        return "{status: " + statusCode + ", error: " + error + ", size: " + totalSize + "}";
    }
}
