/*
 * Models the reply listing monthly packages: an envelope with a status code, a message and a list
 * of package entries. Each entry carries an id, a creation time, a boolean isUp, a month type, a
 * description, a length in months, a name, original and selling prices, a sort key and a squares
 * count. There is one getter and one setter per field and no other logic. A missing result key
 * leaves the list null, while an empty JSON array gives an empty list, so callers should handle
 * both.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

public class GetMonthPackageResult {

    /**
     * code : 200
     * msg : ok
     * result : [{"createAt":"2021-06-10 14:19:52","id":1,"isUp":true,"monthType":"月循环券","packageDescribe":"套餐描述","packageMonth":6,"packageName":"包名","packageOriginal":100,"packageSelling":100,"sort":1,"squaresNum":100}]
     */

    private int code;
    private String msg;
    private List<ResultBean> result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One package entry. Its sort value is only stored and the list is not reordered by it here,
     * so a caller that wants that order must sort by getSort itself.
     */
    public static class ResultBean {
        /**
         * createAt : 2021-06-10 14:19:52
         * id : 1
         * isUp : true
         * monthType : 月循环券
         * packageDescribe : 套餐描述
         * packageMonth : 6
         * packageName : 包名
         * packageOriginal : 100
         * packageSelling : 100.0
         * sort : 1
         * squaresNum : 100
         */

        private String createAt;
        private int id;
        private boolean isUp;
        private String monthType;
        private String packageDescribe;
        private int packageMonth;
        private String packageName;
        /**
         * packageOriginal is an int and holds only whole numbers, while packageSelling is a double
         * and can hold a fraction such as 99.5, so the two prices do not share a type.
         */
        private int packageOriginal;
        private double packageSelling;
        private int sort;
        private int squaresNum;

        public String getCreateAt() {
            return createAt;
        }

        public int getId() {
            return id;
        }

        public String getMonthType() {
            return monthType;
        }

        public String getPackageDescribe() {
            return packageDescribe;
        }

        public int getPackageMonth() {
            return packageMonth;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getPackageOriginal() {
            return packageOriginal;
        }

        public double getPackageSelling() {
            return packageSelling;
        }

        public int getSort() {
            return sort;
        }

        public int getSquaresNum() {
            return squaresNum;
        }

        /**
         * The boolean getter for the field isUp is named isIsUp, with setIsUp as its setter; code
         * looking for isUp() or getIsUp() will not find them.
         */
        public boolean isIsUp() {
            return isUp;
        }

        public void setCreateAt(String createAt) {
            this.createAt = createAt;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setIsUp(boolean isUp) {
            this.isUp = isUp;
        }

        public void setMonthType(String monthType) {
            this.monthType = monthType;
        }

        public void setPackageDescribe(String packageDescribe) {
            this.packageDescribe = packageDescribe;
        }

        public void setPackageMonth(int packageMonth) {
            this.packageMonth = packageMonth;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setPackageOriginal(int packageOriginal) {
            this.packageOriginal = packageOriginal;
        }

        public void setPackageSelling(double packageSelling) {
            this.packageSelling = packageSelling;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public void setSquaresNum(int squaresNum) {
            this.squaresNum = squaresNum;
        }
    }
}
