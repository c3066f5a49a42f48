/*
 * Request body for an invoice application: who receives it and how to reach them, the invoice
 * description, title, type and tax number, the order numbers it covers, and a shipping address.
 * Each field has a getter and a setter that store values unchecked, so required fields are not
 * enforced here.
 */
package com.obtenor.paint.gson.user;

public class InvoiceParam {

    /**
     * consignee : 测试
     * invoiceDesc : 年费
     * invoiceTitle : aa
     * invoiceType : 0
     * orderSns : 202110121458281868958698879655939
     * taxNumber : 11111111
     */

    private String consignee;
    private String consigneeMobile;
    private String invoiceDesc;
    private String invoiceTitle;
    /**
     * invoiceType is an int, so when never set it is 0, the same value the sample uses; a caller
     * cannot tell an unset type from an explicit 0.
     */
    private int invoiceType;
    /**
     * orderSns is a single String, not a list.
     */
    private String orderSns;
    private String shippingAddress;
    private String taxNumber;

    public String getConsignee() {
        return consignee;
    }

    public String getConsigneeMobile() {
        return consigneeMobile;
    }

    public String getInvoiceDesc() {
        return invoiceDesc;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public String getOrderSns() {
        return orderSns;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public void setConsigneeMobile(String consigneeMobile) {
        this.consigneeMobile = consigneeMobile;
    }

    public void setInvoiceDesc(String invoiceDesc) {
        this.invoiceDesc = invoiceDesc;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setOrderSns(String orderSns) {
        this.orderSns = orderSns;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }
}
