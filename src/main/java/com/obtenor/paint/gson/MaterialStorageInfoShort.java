/*
 * Short-named twin of MaterialStorageInfo, whose n, s, c and i carry name, start, count and info.
 */
package com.obtenor.paint.gson;

public class MaterialStorageInfoShort {
    private String n = "";
    private Long s = 0L;
    private Long c = 0L;
    private String i = "";

    public Long getC() {
        return c;
    }

    public String getI() {
        return i;
    }

    public String getN() {
        return n;
    }

    public Long getS() {
        return s;
    }

    public void setC(Long c) {
        this.c = c;
    }

    public void setI(String i) {
        this.i = i;
    }

    public void setN(String n) {
        this.n = n;
    }

    public void setS(Long s) {
        this.s = s;
    }

    /**
     * Reverses the toShort mapping: c to count, i to info, n to name, s to start, so a round trip
     * keeps all four values.
     */
    public MaterialStorageInfo toFull() {
        MaterialStorageInfo info = new MaterialStorageInfo();
        info.setCount(c);
        info.setInfo(i);
        info.setName(n);
        info.setStart(s);

        return info;
    }
}
