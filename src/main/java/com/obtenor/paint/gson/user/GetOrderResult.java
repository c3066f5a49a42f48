/*
 * Models the reply to an order query. The envelope holds a status code, a message and a result,
 * and the result echoes the order parameters alongside three amounts. All members are private
 * fields with plain getters and setters, so no amount is computed or checked here.
 */
package com.obtenor.paint.gson.user;

public class GetOrderResult {

    /**
     * code : 200
     * msg : ok
     * result : {"param":{"orderSource":0,"packageType":"3","targetId":1},"playAmount":3,"refundAmount":0,"totalAmount":3}
     */

    private int code;
    private String msg;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        /**
         * param : {"orderSource":0,"packageType":"3","targetId":1}
         * playAmount : 3
         * refundAmount : 0
         * totalAmount : 3
         */

        private ParamBean param;
        /**
         * playAmount, refundAmount and totalAmount are separate doubles stored as sent. In the
         * sample they are 3, 0 and 3, but nothing here enforces any relation among them.
         */
        private double playAmount;
        private double refundAmount;
        private double totalAmount;

        public ParamBean getParam() {
            return param;
        }

        public double getPlayAmount() {
            return playAmount;
        }

        public double getRefundAmount() {
            return refundAmount;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public void setParam(ParamBean param) {
            this.param = param;
        }

        public void setPlayAmount(double playAmount) {
            this.playAmount = playAmount;
        }

        public void setRefundAmount(double refundAmount) {
            this.refundAmount = refundAmount;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        /**
         * Has the same three field names and types as OrderParam but is a separate class, so an
         * OrderParam cannot be passed where this is expected, or the other way round.
         */
        public static class ParamBean {
            /**
             * orderSource : 0
             * packageType : 3
             * targetId : 1
             */

            private int orderSource;
            /**
             * packageType is a String, so a value like "3" must be compared as text, while
             * orderSource and targetId are ints.
             */
            private String packageType;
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

            public void setOrderSource(int orderSource) {
                this.orderSource = orderSource;
            }

            public void setPackageType(String packageType) {
                this.packageType = packageType;
            }

            public void setTargetId(int targetId) {
                this.targetId = targetId;
            }
        }
    }
}
