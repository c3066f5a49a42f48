/*
 * Describes a material by name, info, start and count, with empty and zero defaults and boxed Long
 * numbers.
 */
package com.obtenor.paint.gson;

public class MaterialStorageInfo {
    private String name = "";
    private Long start = 0L;
    private Long count = 0L;
    private String info = "";

    public Long getCount() {
        return count;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public Long getStart() {
        return start;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    /**
     * Builds the short form field by field: count to c, info to i, name to n, start to s. The same
     * Long objects are handed over, so a null start or count passes through unchanged.
     */
    public MaterialStorageInfoShort toShort() {
        MaterialStorageInfoShort msis = new MaterialStorageInfoShort();
        msis.setC(count);
        msis.setI(info);
        msis.setN(name);
        msis.setS(start);

        return msis;
    }
}
