/*
 * Reads the list of time packages for sale, each with an id, a name, describe text and a price.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Catalogue of time packages (meeting minutes) that can be bought. Prices are in yuan.
 */
public class TimePackageListResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : [{"id":1,"name":"300分钟","describe":"会议时长300分钟","price":30.0}]
     */

    private List<ResultBean> result;

    /**
     * Returns null when the reply has no result list; an empty JSON array arrives as an empty
     * list.
     */
    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One catalogue entry. It has the same fields as the month package entry but is its own type.
     */
    public static class ResultBean {
        private int id;
        private String name;
        private String describe;
        /**
         * A double in yuan, so 30.0 is thirty yuan. Round it before showing it.
         */
        private double price;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescribe() {
            return describe;
        }

        public double getPrice() {
            return price;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }
}
