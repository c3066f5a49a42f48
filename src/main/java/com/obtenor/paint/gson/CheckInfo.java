/*
 * Holds three strings, info, mac and signed, all null until set, behind plain accessors. toString
 * prints only signed and info, for example "signed:x, info:null", leaving mac out.
 */
package com.obtenor.paint.gson;

public class CheckInfo {
    private String info;
    private String mac;
    private String signed;

    public String getInfo() {
        return info;
    }

    public String getMac() {
        return mac;
    }

    public String getSigned() {
        return signed;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSigned(String signed) {
        this.signed = signed;
    }

    @Override
    public String toString() {
        return "signed:" + signed + ", info:" + info;
    }
}
