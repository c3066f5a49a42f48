/*
 * Request body for a paged query of monthly packages: a page number, a page size, and a nested
 * filter with a month type and a package name. When left unset, both page values are 0 and param
 * is null.
 */
package com.obtenor.paint.gson.user;

public class GetMonthPackageParam {

    /**
     * pageNum : 0
     * pageSize : 0
     * param : {"monthType":"月循环券","packageName":"包名"}
     */

    private int pageNum;
    private int pageSize;
    private ParamBean param;

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public ParamBean getParam() {
        return param;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setParam(ParamBean param) {
        this.param = param;
    }

    /**
     * The filter fields are plain Strings stored unchecked; a null leaves that criterion empty in
     * the bean.
     */
    public static class ParamBean {
        /**
         * monthType : 月循环券
         * packageName : 包名
         */

        private String monthType;
        private String packageName;

        public String getMonthType() {
            return monthType;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setMonthType(String monthType) {
            this.monthType = monthType;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }
}
