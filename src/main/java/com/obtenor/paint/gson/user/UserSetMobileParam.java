/*
 * Request body of two strings, filled through setters and written by Gson. The captcha belongs to
 * the mobile number in the same body.
 */
package com.obtenor.paint.gson.user;

/**
 * Binds a mobile number to the logged-in user with the captcha sent to it.
 */
public class UserSetMobileParam {

    private String mobile;
    private String captcha;

    public String getMobile() {
        return mobile;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
