/*
 * Stand-in for Baidu EasyEdge (com.baidu.ai.edge.core.base), not served by any registry: the
 * exception the SDK throws when a call fails, with its error code.
 */
package com.baidu.ai.edge.core.base;

public class CallException extends Exception {
    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CallException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
