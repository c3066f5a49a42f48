/*
 * Reads WeChat's ticket reply. That reply uses errcode and errmsg instead of code and msg, so this
 * class does not extend BaseResult.
 */
package com.obtenor.paint.gson.user;

/**
 * WeChat's reply to a ticket request (type 2: the SDK ticket that signs a QR login).
 */
public class WXTicketResult {

    /**
     * errcode : 0
     * errmsg : ok
     * ticket : TICKET
     * expires_in : 7200
     */

    private int errcode;
    private String errmsg;
    private String ticket;
    /**
     * The field names copy the JSON keys, underscore included, because Gson maps keys by field
     * name. The value is in seconds, so 7200 is two hours.
     */
    private int expires_in;

    /**
     * 0 means the request succeeded; check it before using ticket.
     */
    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getTicket() {
        return ticket;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }
}
