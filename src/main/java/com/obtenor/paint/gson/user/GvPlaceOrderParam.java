/*
 * Request body pairing a device MAC address string with an integer target id; when left unset, the
 * MAC is null and the id is 0.
 */
package com.obtenor.paint.gson.user;

public class GvPlaceOrderParam {
    /**mac地址*/
    private String mac;
    /**对应包月券的标记ID*/
    private int targetId;
    public String getMac() {
        return mac;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}
