/*
 * Request body for login, register and registerByEmail in UserService, carrying account, password,
 * message code, terminal and app fields, all null until set.
 */
package com.obtenor.paint.gson.user;

public class UserRequest {
    /**
     * APP_ADMIN and APP_CLIENT are the values offered for setApp, but the setter accepts any
     * string.
     */
    public static final String APP_ADMIN = "admin";
    public static final String APP_CLIENT = "client";
    private String account;
    private String password;
    private String messageCode;
    private String terminal;
    private String app;

    public String getAccount() {
        return account;
    }

    public String getApp() {
        return app;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public String getPassword() {
        return password;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }
}
