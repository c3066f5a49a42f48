/*
 * Request body with both names. With Gson's default settings, a name left unset is omitted from
 * the JSON.
 */
package com.obtenor.paint.gson.user;

/**
 * New user name and nickname of the logged-in user.
 */
public class UpdateUserParam {

    private String username;
    private String nickname;

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
