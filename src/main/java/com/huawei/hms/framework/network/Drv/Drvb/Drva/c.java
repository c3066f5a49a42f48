package com.huawei.hms.framework.network.Drv.Drvb.Drva;

/**
 * Holds the resolve source a host switched to and when it switched. e_2 ignores failures from
 * requests sent before that time.
 */
public class c {
    // resolve source
    private int a;

    // time of the last switch
    private long b;

    public int a() {
        return a;
    }

    public long b() {
        return b;
    }

    public void a(int a) {
        this.a = a;
    }

    /**
     * Compared against request send timestamps, so it must use the same clock as
     * Utils.getCurrentTime(true).
     */
    public void a(long b) {
        this.b = b;
    }
}
