/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.base), not served by any registry: the
 * SDK's checked error, with a numeric code and a message.
 */
package com.baidu.ai.edge.core.base;

public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BaseException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BaseException(" + errorCode + "): " + getMessage();
    }
}
