/*
 * Response for placeOrder and getPayInfoByWechat, nested as result, then data, then orderData.
 * Besides the plain accessors, getOrderId, getPartnerId, getPrepayId and getPayCode reach into
 * this nesting for the caller and return null when result itself is absent. isSuccess leaves the
 * meaning of code to BaseResult.isSuccess, so this class shares its success test with the other
 * results.
 */
package com.obtenor.paint.gson.user;

import java.net.URLDecoder;

public class WXPlaceOrderResult {

    private int code;
    private String msg;
    private WXPlaceOrderResult.ResultBean result;

    public int getCode() {
        return this.code;
    }

    public String getMsg() {
        return this.msg;
    }

    /**
     * Checks only result for null; once result exists, data and then orderData are dereferenced in
     * turn, so both are expected to be present.
     */
    public String getOrderId() {
        if(result == null)
            return null;
        return result.getData().getOrderData().getOrderNo();
    }

    public String getPartnerId() {
        if(result == null)
            return null;
        return result.getData().getPartnerId();
    }

    /**
     * Reverses the null check used by the other shortcuts but behaves the same way. The code URL
     * is percent-decoded with the platform default charset, so a%3Db becomes a=b and a plus sign
     * becomes a space.
     */
    public String getPayCode() {
        if(result != null)
            return URLDecoder.decode(result.getData().getCodeUrl());
        return null;
    }

    public String getPrepayId() {
        if(result == null)
            return null;
        return result.getData().getPrepayId();
    }

    public WXPlaceOrderResult.ResultBean getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        return BaseResult.isSuccess(this.code);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(WXPlaceOrderResult.ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {

        private WXPlaceOrderResult.ResultBean.DataBean data;

        public WXPlaceOrderResult.ResultBean.DataBean getData() {
            return this.data;
        }

        public void setData(WXPlaceOrderResult.ResultBean.DataBean data) {
            this.data = data;
        }

        /**
         * price is a double with no shortcut on the outer class; read it through
         * getResult().getData().
         */
        public static class DataBean {

            private String codeUrl;
            private String prepayId;
            private String partnerId;
            private double price;
            private WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData;

            public String getCodeUrl() {
                return this.codeUrl;
            }

            public WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean getOrderData() {
                return this.orderData;
            }

            public String getPartnerId() {
                return this.partnerId;
            }

            public String getPrepayId() {
                return this.prepayId;
            }

            public double getPrice() {
                return this.price;
            }

            public void setCodeUrl(String codeUrl) {
                this.codeUrl = codeUrl;
            }

            public void setOrderData(WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData) {
                this.orderData = orderData;
            }

            public void setPartnerId(String partnerId) {
                this.partnerId = partnerId;
            }

            public void setPrepayId(String prepayId) {
                this.prepayId = prepayId;
            }

            public void setPrice(double price) {
                this.price = price;
            }

            /**
             * Holds only orderNo, the value that getOrderId returns.
             */
            public static class OrderDataBean {

                private String orderNo;

                public String getOrderNo() {
                    return this.orderNo;
                }

                public void setOrderNo(String orderNo) {
                    this.orderNo = orderNo;
                }
            }
        }
    }
}
