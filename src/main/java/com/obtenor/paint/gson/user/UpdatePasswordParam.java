/*
 * Request body holding both the current and the new password, since both are needed for the
 * change.
 */
package com.obtenor.paint.gson.user;

/**
 * Changes the logged-in user's password; the old one must match.
 */
public class UpdatePasswordParam {

    private String oldPassword;
    private String newPassword;

    public String getOldPassword() {
        return oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
