/*
 * Models a paged order list reply. The envelope holds a status code, a message and a result; the
 * result holds an extra object, the page of orders, and the page number, page size and total
 * count. Each order entry is a flat record of times, ids, status codes, a description, an order
 * number, a package name and a payable amount. OrderInfo extends this entry type and reuses it.
 * All members are private fields with plain getters and setters, so paging math and status
 * decoding are left to callers.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

public class GetOrderListResult {

    /**
     * code : 200
     * msg : ok
     * result : {"extra":{},"list":[{"completeTime":"2021-07-03 09:54:58","createAt":"2021-07-03 09:54:58","id":14,"invoiceStatus":"2","orderDesc":"月循环券:1个月(无套餐描述)","orderSn":"202107030954586897725809624064016","orderType":"0","packageName":"标准版G5","payStatus":"0","payTime":"2021-07-03 09:54:58","payableAmount":3.0},{"completeTime":"2021-07-03 09:16:08","createAt":"2021-07-03 09:16:08","id":13,"invoiceStatus":"0","orderDesc":"月循环券:1个月(无套餐描述)","orderSn":"202107030916086895917026655960085","orderType":"0","packageName":"标准版G5","payStatus":"1","payTime":"2021-07-03 09:16:13","payableAmount":3.0}],"pageNum":1,"pageSize":50,"total":13}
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

    /**
     * pageNum, pageSize and total are ints stored exactly as sent; nothing here checks that the
     * list size fits pageSize or derives a page count from total.
     */
    public static class ResultBean {
        /**
         * extra : {}
         * list : [{"completeTime":"2021-07-03 09:54:58","createAt":"2021-07-03 09:54:58","id":14,"invoiceStatus":"2","orderDesc":"月循环券:1个月(无套餐描述)","orderSn":"202107030954586897725809624064016","orderType":"0","packageName":"标准版G5","payStatus":"0","payTime":"2021-07-03 09:54:58","payableAmount":3.0},{"completeTime":"2021-07-03 09:16:08","createAt":"2021-07-03 09:16:08","id":13,"invoiceStatus":"0","orderDesc":"月循环券:1个月(无套餐描述)","orderSn":"202107030916086895917026655960085","orderType":"0","packageName":"标准版G5","payStatus":"1","payTime":"2021-07-03 09:16:13","payableAmount":3.0}]
         * pageNum : 1
         * pageSize : 50
         * total : 13
         */

        private ExtraBean extra;
        /**
         * Null when the reply omits list, while an empty JSON array gives an empty list instead,
         * so both cases need handling before iterating.
         */
        private List<ListBean> list;
        private int pageNum;
        private int pageSize;
        private int total;

        public ExtraBean getExtra() {
            return extra;
        }

        public List<ListBean> getList() {
            return list;
        }

        public int getPageNum() {
            return pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getTotal() {
            return total;
        }

        public void setExtra(ExtraBean extra) {
            this.extra = extra;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        /**
         * Has no fields, so it can carry none of the keys inside extra; getExtra returns only an
         * empty holder, or null when extra is absent.
         */
        public static class ExtraBean {
        }

        /**
         * One order entry. OrderInfo extends it without adding members, so any change here changes
         * OrderInfo too.
         */
        public static class ListBean {
            /**
             * completeTime : 2021-07-03 09:54:58
             * createAt : 2021-07-03 09:54:58
             * id : 14
             * invoiceStatus : 2
             * orderDesc : 月循环券:1个月(无套餐描述)
             * orderSn : 202107030954586897725809624064016
             * orderType : 0
             * packageName : 标准版G5
             * payStatus : 0
             * payTime : 2021-07-03 09:54:58
             * payableAmount : 3.0
             */

            private String completeTime;
            private String createAt;
            private int id;
            /**
             * invoiceStatus, orderType and payStatus are Strings holding digit codes such as "0",
             * "1" and "2" in the sample. They must be compared as strings, for example
             * "0".equals(getPayStatus()), not against int values.
             */
            private String invoiceStatus;
            private String orderDesc;
            /**
             * orderSn must stay a String: the sample number has 33 digits, far beyond the 19
             * digits a long can hold (at most 9223372036854775807), so no numeric type could store
             * it.
             */
            private String orderSn;
            private String orderType;
            private String packageName;
            private String payStatus;
            private String payTime;
            /**
             * payableAmount is a double: a value like 3.0 is exact, but decimal cents such as 0.1
             * are not, so money sums can drift in the last digits.
             */
            private double payableAmount;
            /**
             * username is not in the sample reply, so for replies like it this field stays null
             * and getUsername returns null.
             */
            private String username;

            public String getCompleteTime() {
                return completeTime;
            }

            public String getCreateAt() {
                return createAt;
            }

            public int getId() {
                return id;
            }

            public String getInvoiceStatus() {
                return invoiceStatus;
            }

            public String getOrderDesc() {
                return orderDesc;
            }

            public String getOrderSn() {
                return orderSn;
            }

            public String getOrderType() {
                return orderType;
            }

            public String getPackageName() {
                return packageName;
            }

            public String getPayStatus() {
                return payStatus;
            }

            public String getPayTime() {
                return payTime;
            }

            public double getPayableAmount() {
                return payableAmount;
            }

            public String getUsername() {
                return username;
            }

            public void setCompleteTime(String completeTime) {
                this.completeTime = completeTime;
            }

            public void setCreateAt(String createAt) {
                this.createAt = createAt;
            }

            public void setId(int id) {
                this.id = id;
            }

            public void setInvoiceStatus(String invoiceStatus) {
                this.invoiceStatus = invoiceStatus;
            }

            public void setOrderDesc(String orderDesc) {
                this.orderDesc = orderDesc;
            }

            public void setOrderSn(String orderSn) {
                this.orderSn = orderSn;
            }

            public void setOrderType(String orderType) {
                this.orderType = orderType;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public void setPayStatus(String payStatus) {
                this.payStatus = payStatus;
            }

            public void setPayTime(String payTime) {
                this.payTime = payTime;
            }

            public void setPayableAmount(double payableAmount) {
                this.payableAmount = payableAmount;
            }

            public void setUsername(String username) {
                this.username = username;
            }
        }
    }
}
