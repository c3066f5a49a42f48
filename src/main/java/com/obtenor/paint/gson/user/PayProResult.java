/*
 * Reads the reply to a Pro order in three layers: the shared code envelope, a result holding the
 * success flag, and a data object holding the payment fields.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply to a Pro upgrade order. result.success tells whether the order could be made; data holds
 * what WeChat pay needs. Prices are in fen (hundredths of a yuan): discount is what is charged,
 * price the undiscounted amount.
 */
public class PayProResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : {"success":true,"data":{"partnerId":"1900000109","prepayId":"wx2021070309545868","codeUrl":"weixin://wxpay/bizpayurl?pr=abc","price":2990,"discount":1990}}
     */

    private ResultBean result;

    /**
     * Returns null when the reply has no result object, so check for null before calling
     * isSuccess.
     */
    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private boolean success;
        private DataBean data;

        /**
         * A reply can succeed as a call, with code 200, and still carry success false, so both
         * checks matter.
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * Returns null when result has no data object.
         */
        public DataBean getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        public static class DataBean {
            private String partnerId;
            private String prepayId;
            private String codeUrl;
            /**
             * Held as an int in fen, so 2990 is 29.90 yuan. Divide by 100.0 rather than 100 to
             * keep the cents.
             */
            private int price;
            /**
             * The amount actually charged, also in fen. With price 2990 and discount 1990, the
             * user pays 19.90 yuan and saves 10.00.
             */
            private int discount;

            public String getPartnerId() {
                return partnerId;
            }

            public String getPrepayId() {
                return prepayId;
            }

            public String getCodeUrl() {
                return codeUrl;
            }

            public int getPrice() {
                return price;
            }

            public int getDiscount() {
                return discount;
            }

            public void setPartnerId(String partnerId) {
                this.partnerId = partnerId;
            }

            public void setPrepayId(String prepayId) {
                this.prepayId = prepayId;
            }

            public void setCodeUrl(String codeUrl) {
                this.codeUrl = codeUrl;
            }

            public void setPrice(int price) {
                this.price = price;
            }

            public void setDiscount(int discount) {
                this.discount = discount;
            }
        }
    }
}
