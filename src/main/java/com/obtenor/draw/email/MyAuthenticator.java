/*
 * Returns the same stored user name and password every time the mail session asks, whatever server
 * or prompt the request comes from.
 */
package com.obtenor.draw.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** Gives the mail session the user name and password the SMTP server asks for. */
public class MyAuthenticator extends Authenticator {
    private final String userName;
    private final String password;

    public MyAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, password);
    }
}
