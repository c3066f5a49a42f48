/*
 * Adds a text result to the shared envelope. Compare it with "success".equals(result), which also
 * copes with a null result.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply whose result is text, e.g. an order's status ("success" once it is paid).
 */
public class StringResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : success
     */

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
