/*
 * Registration reply that adds the created account as text, so a mobile number stays a string of
 * digits rather than a number.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply to a registration. result is the account that was created.
 */
public class RegisterResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : 13800000000
     */

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
