/*
 * Request parameters for placing an order: a source flag, a package type and a package id.
 * orderSource starts at 0, which equals ORDER_NORMAL, so a new param counts as normal until
 * setOrderUpgrade sets it to 1. setOrderSource accepts any int without checks.
 */
package com.obtenor.paint.gson.user;

public class OrderParam {
    /** 订单来源：ORDER_NORMAL 或 ORDER_UPGRADE */
    private int orderSource;
    /** 包的类型 */
    private String packageType;
    /** 具体包的id */
    private int targetId;

    public int getOrderSource() {
        return orderSource;
    }

    public String getPackageType() {
        return packageType;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setOrderNormal() {
        setOrderSource(ORDER_NORMAL);
    }

    public void setOrderSource(int orderSource) {
        this.orderSource = orderSource;
    }

    public void setOrderUpgrade() {
        setOrderSource(ORDER_UPGRADE);
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public static final int ORDER_NORMAL = 0;
    public static final int ORDER_UPGRADE = 1;
}
