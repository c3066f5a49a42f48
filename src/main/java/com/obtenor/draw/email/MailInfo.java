/*
 * Immutable holder filled once by its constructor. getProperties turns the server fields into
 * javax.mail session properties. The other getters feed the message, and when isValidate is true
 * they also supply the user name and password for an authenticator.
 */
package com.obtenor.draw.email;

import java.util.ArrayList;
import java.util.Properties;

/**
 * One mail for {@link MailSender}: the SMTP server it goes through, whether that server wants a
 * login, the sender, the recipients, the subject and the HTML body.
 */
public class MailInfo {
    private final String serverHost;
    private final int serverPort;
    private final boolean validate;
    private final String userName;
    private final String password;
    private final String fromAddress;
    private final ArrayList<String> toAddress;
    private final String subject;
    private final String content;

    public MailInfo(String serverHost, int serverPort, boolean validate, String userName, String password,
                    String fromAddress, ArrayList<String> toAddress, String subject, String content) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.validate = validate;
        this.userName = userName;
        this.password = password;
        this.fromAddress = fromAddress;
        // The list is kept as passed, so later changes made by the caller show through
        // getToAddress.
        this.toAddress = toAddress;
        this.subject = subject;
        this.content = content;
    }

    /** The session's settings: the SMTP server and whether it logs in. */
    public Properties getProperties() {
        Properties p = new Properties();
        p.put("mail.smtp.host", serverHost);
        // Values are put as strings, because Properties.getProperty ignores values that are not
        // strings; port 465 becomes "465".
        p.put("mail.smtp.port", String.valueOf(serverPort));
        p.put("mail.smtp.auth", validate ? "true" : "false");
        return p;
    }

    public boolean isValidate() {
        return validate;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public ArrayList<String> getToAddress() {
        return toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }
}
