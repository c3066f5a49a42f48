/*
 * Holds a host, a port and an alternate port (both 443 by default) and an enabled flag. The flag
 * and ports have getters, only the flag has a setter, and toString prints all four.
 */
package com.huawei.hms.framework.network.Drv.Drvb.Drv;

public class h_2 {
    // host
    private String a;

    // port
    private int b = 443;

    // alternate port
    private int c = 443;

    // enabled flag
    private boolean d;

    /**
     * Default constructor.
     *
     */
    public h_2() {
    }

    public boolean a() {
        return d;
    }

    public int b() {
        return b;
    }

    public int c() {
        return c;
    }

    public void a(boolean d) {
        this.d = d;
    }

    @Override
    public String toString() {
        return "Host:" + a + ", Port:" + b + ", AlternatePort:" + c + ", Enable:" + d;
    }
}
