/*
 * Parent of the account server's reply types. Subclasses add their own result field and share this
 * code check.
 */
package com.obtenor.paint.gson.user;

/**
 * Envelope shared by the account server's replies: {"code":200,"msg":"ok",...}. Code 200 is
 * success; any other code carries the reason in msg.
 */
public class BaseResult {

    /**
     * code : 200
     * msg : ok
     */

    private int code;
    private String msg;

    /**
     * Static, so a code held without a reply object can be tested the same way. Only 200 passes;
     * any other value fails, including 0, which a reply without a code leaves.
     */
    public static boolean isSuccess(int code) {
        return code == 200;
    }

    public boolean isSuccess() {
        return isSuccess(code);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
