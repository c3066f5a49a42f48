/*
 * Adds a long result to the shared envelope; the long type leaves room for ids beyond the int
 * range.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply whose result is a number, e.g. the id of a new room or the outcome of a serial key.
 */
public class LongResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : 0
     */

    private long result;

    /**
     * Returns 0 when the reply has no result.
     */
    public long getResult() {
        return result;
    }

    public void setResult(long result) {
        this.result = result;
    }
}
