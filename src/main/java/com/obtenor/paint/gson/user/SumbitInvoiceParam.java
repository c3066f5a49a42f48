/*
 * Request body for UserService.submitInvoice. It carries an amount, record and address ids, head
 * and invoice types as ints, a description, a serial, and orderSns as one string. It holds no
 * logic: each field is only written and read through a plain setter and getter pair.
 */
package com.obtenor.paint.gson.user;

public class SumbitInvoiceParam {
    /**
     * The amount is a double, so decimal values such as 0.1 are stored as binary approximations.
     */
    private double amount;
    private int id;
    private int invoiceAddressId;
    private String invoiceDesc;
    private int invoiceHeadType;
    private String invoiceSn;
    private int invoiceType;
    /**
     * A single String, even when it names several orders; applyInvoice in UserService sends a
     * query with the same name.
     */
    private String orderSns;

    public double getAmount() {
        return amount;
    }
    public int getId() {
        return id;
    }
    public int getInvoiceAddressId() {
        return invoiceAddressId;
    }

    public String getInvoiceDesc() {
        return invoiceDesc;
    }

    public int getInvoiceHeadType() {
        return invoiceHeadType;
    }

    public String getInvoiceSn() {
        return invoiceSn;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public String getOrderSns() {
        return orderSns;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInvoiceAddressId(int invoiceAddressId) {
        this.invoiceAddressId = invoiceAddressId;
    }

    public void setInvoiceDesc(String invoiceDesc) {
        this.invoiceDesc = invoiceDesc;
    }

    public void setInvoiceHeadType(int invoiceHeadType) {
        this.invoiceHeadType = invoiceHeadType;
    }

    public void setInvoiceSn(String invoiceSn) {
        this.invoiceSn = invoiceSn;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setOrderSns(String orderSns) {
        this.orderSns = orderSns;
    }
}
