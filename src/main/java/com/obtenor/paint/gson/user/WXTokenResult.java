/*
 * Plain holder with one getter and one setter per field and no checks of its own. Fields nothing
 * sets keep their defaults: the ints read 0 and the strings null.
 */
package com.obtenor.paint.gson.user;

/**
 * WeChat's reply to an access token request; on failure errcode is not 0 and access_token is
 * null.
 */
public class WXTokenResult {

    /**
     * access_token : ACCESS_TOKEN
     * expires_in : 7200
     */

    private String access_token;
    private int expires_in;
    /**
     * An int that stays 0 until set, so a reply that leaves errcode out reads the same as success;
     * check access_token for null as well.
     */
    private int errcode;
    private String errmsg;

    public String getAccess_token() {
        return access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
