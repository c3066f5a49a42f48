/*
 * Models the reply listing time-based packages: an envelope with a status code, a message and a
 * list of entries. Each entry gives an id, a boolean isUp, a description, a length in minutes, a
 * name, original and selling prices, a sort key and a squares count. Fields are private, with one
 * getter and one setter each and no logic. A missing result key leaves the list null, while an
 * empty JSON array gives an empty list.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

public class GetTimePackageResult {

    /**
     * code : 200
     * msg : ok
     * result : [{"id":8,"isUp":true,"packageDescribe":"aaa","packageMinutes":15,"packageName":"包名1","packageOriginal":1,"packageSelling":1,"sort":100,"squaresNum":100}]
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
     * Unlike the monthly package entries, this one has packageMinutes and no createAt or
     * monthType, so the two entry types cannot be handled through one class.
     */
    public static class ResultBean {
        /**
         * id : 8
         * isUp : true
         * packageDescribe : aaa
         * packageMinutes : 15
         * packageName : 包名1
         * packageOriginal : 1
         * packageSelling : 1.0
         * sort : 100
         * squaresNum : 100
         */

        private int id;
        private boolean isUp;
        private String packageDescribe;
        private int packageMinutes;
        private String packageName;
        /**
         * packageOriginal is an int and holds whole numbers only, while packageSelling is a double
         * that can hold fractions such as 0.5.
         */
        private int packageOriginal;
        private double packageSelling;
        private int sort;
        private int squaresNum;

        public int getId() {
            return id;
        }

        public String getPackageDescribe() {
            return packageDescribe;
        }

        public int getPackageMinutes() {
            return packageMinutes;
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
         * isUp is read through isIsUp and written through setIsUp. sort is only stored, so
         * ordering by it is up to the caller.
         */
        public boolean isIsUp() {
            return isUp;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setIsUp(boolean isUp) {
            this.isUp = isUp;
        }

        public void setPackageDescribe(String packageDescribe) {
            this.packageDescribe = packageDescribe;
        }

        public void setPackageMinutes(int packageMinutes) {
            this.packageMinutes = packageMinutes;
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
