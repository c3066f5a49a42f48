/*
 * Request body for one page of orders, given by its page number and page size.
 */
package com.obtenor.paint.gson.user;

/**
 * Asks for one page of the user's orders. pageNum counts from 1.
 */
public class GetOrderListParam {

    /**
     * Both fields stay 0 until set. For example, with pageSize 10, pageNum 2 asks for orders 11 to
     * 20.
     */
    private int pageNum;
    private int pageSize;

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
