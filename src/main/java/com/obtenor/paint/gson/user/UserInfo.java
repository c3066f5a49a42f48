/*
 * Reads the logged-in user's reply: the shared envelope plus a result object with the id,
 * username, mobile and email.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply describing the logged-in user. A mobile, email or name that was never set is null.
 */
public class UserInfo extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : {"id":1,"username":"小明","mobile":"13800000000","email":null}
     */

    private ResultBean result;

    /**
     * Returns null when the reply carries no result object.
     */
    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        /**
         * A long, so large ids fit; it stays 0 if the reply leaves it out.
         */
        private long id;
        private String username;
        private String mobile;
        private String email;

        public long getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Returns null when no mobile number is bound, and the same holds for email below, so
         * check each before showing it.
         */
        public String getMobile() {
            return mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
