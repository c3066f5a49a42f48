/*
 * Request body for a password reset. All three values are set through setters and written out by
 * Gson.
 */
package com.obtenor.paint.gson.user;

/**
 * Sets a new password for an account (mobile or email) that proved itself with the captcha sent to it.
 */
public class ResetPasswordParam {

    /**
     * Must be the same mobile number or email address the captcha was sent to.
     */
    private String account;
    private String password;
    private String captcha;

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
