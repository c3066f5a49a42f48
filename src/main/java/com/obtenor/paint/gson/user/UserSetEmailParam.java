/*
 * Request body of two strings, filled through setters and written by Gson. The captcha belongs to
 * the email in the same body.
 */
package com.obtenor.paint.gson.user;

/**
 * Binds an email to the logged-in user with the captcha sent to it.
 */
public class UserSetEmailParam {

    private String email;
    private String captcha;

    public String getEmail() {
        return email;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
