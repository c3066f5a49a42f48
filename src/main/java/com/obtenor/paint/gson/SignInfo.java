/*
 * Holds a device sign reply as Gson reads it, with status, name and info exposed through getters
 * and setters.
 */
package com.obtenor.paint.gson;

/**
 * The app server's answer to a device sign check (/v1/check_sign/, /v1/sign/): status 0 signs the
 * device with info for the customer name, -1 withdraws the sign, anything else is refused.
 */
public class SignInfo {
    private int status;
    private String name;
    private String info;

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // info is left out of this text, so logging the object shows only the status and the name.
        return "status:" + status + ", name:" + name;
    }
}
