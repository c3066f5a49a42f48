/*
 * Login reply that adds the token string to the shared envelope.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply to a login. result is the session's access token, which later requests send back as the
 * access-token cookie.
 */
public class LoginResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : 5f0c8a1e9b2d4c7aa1e0f3b6c9d2e8f1
     */

    private String result;

    /**
     * Returns null when the reply carries no result, because Gson leaves a missing field unset.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
