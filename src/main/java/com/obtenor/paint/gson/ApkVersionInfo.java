/*
 * Plain holder for four strings, force, latest, url and md5, each null until set, with one getter
 * and setter per field. Nothing is parsed or checked: force and latest stay text, so any
 * comparison is left to callers.
 */
package com.obtenor.paint.gson;

public class ApkVersionInfo {
    private String force;
    private String latest;
    private String url;
    private String md5;

    public String getForce() {
        return force;
    }

    public String getLatest() {
        return latest;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    public void setForce(String force) {
        this.force = force;
    }

    public void setLatest(String latest) {
        this.latest = latest;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
