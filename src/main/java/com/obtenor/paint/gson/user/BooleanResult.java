/*
 * Adds a boolean result to the shared code and msg envelope.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply whose result is a yes or no, e.g. whether a captcha was sent or a WeChat account is bound.
 */
public class BooleanResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : true
     */

    private boolean result;

    /**
     * Returns false when the reply has no result, so check isSuccess to tell a real no from a
     * failed call.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
