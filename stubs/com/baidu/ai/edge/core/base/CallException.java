/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.base), not served by any registry: the
 * error of a wrong call, e.g. a model config that cannot be read or parsed (BaseConfig).
 */
package com.baidu.ai.edge.core.base;

public class CallException extends BaseException {
    public CallException(int errorCode, String message) {
        super(errorCode, message);
    }

    public CallException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
