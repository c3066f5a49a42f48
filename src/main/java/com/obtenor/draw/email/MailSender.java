package com.obtenor.draw.email;

import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Mail Sender
 *
 */
public class MailSender {

	/**
	 * Create a mail with attachments.
	 * @param mailInfo Information of mail
	 * @param filenames Attachment files
	 * @return the created message
	 */
	private static Message createAttachmentMail(MailInfo mailInfo, ArrayList<File> filenames) {
		// Get mail information property
		Properties properties = mailInfo.getProperties();
		// Only when this flag is set does the session get credentials; otherwise it is created
		// from the properties alone.
		boolean is_validate = mailInfo.isValidate();

		// Get the session according to mail information
		Session sendMailSession;
		if (is_validate) {
			// If validation is required, you need to use an Authenticator class object that passes the user name and password
			MyAuthenticator authenticator =
					new MyAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());

            sendMailSession = Session.getInstance(properties, authenticator);
		} else {
			sendMailSession = Session.getInstance(properties);
		}

		Message mailMessage = null;
		try {
			mailMessage = new MimeMessage(sendMailSession);

			// Create mail message
			Address from = new InternetAddress(mailInfo.getFromAddress());
			mailMessage.setFrom(from);

			ArrayList<String> addressArray = mailInfo.getToAddress();
			// One InternetAddress per entry, in list order; an empty list gives an empty TO array.
			Address[] address = new Address[addressArray.size()];
			for (int i = 0; i < addressArray.size(); i++) {
				address[i] = new InternetAddress(addressArray.get(i));
			}
			mailMessage.setRecipients(Message.RecipientType.TO, address);

			mailMessage.setSubject(mailInfo.getSubject());

			/*************************************Create message body (including text and attachment) ****************************************/
			// Construct text parts
			MimeBodyPart bodyPart = new MimeBodyPart();
			// The body is sent as HTML in UTF-8, so the content is read as markup, not plain text.
			bodyPart.setContent(mailInfo.getContent(), "text/html;charset=UTF-8");

			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(bodyPart);

            for (int i = 0; i < filenames.size(); i++) {
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                //Attachment
                FileDataSource fdl = new FileDataSource(filenames.get(i));
                DataHandler diff = new DataHandler(fdl);
                attachmentBodyPart.setDataHandler(diff);
                // The attachment name is the file's own name, encoded with MimeUtility so
                // non-ASCII names survive in the MIME header.
                attachmentBodyPart.setFileName(MimeUtility.encodeText(diff.getName()));

                multipart.addBodyPart(attachmentBodyPart);
            }

			// The "mixed" subtype keeps the text part first and the attachments after it as
			// independent parts.
			multipart.setSubType("mixed");// mixed

			// Add attachments to mail messages
			mailMessage.setContent(multipart);
			// saveChanges writes the headers derived from the content before the message is handed
			// to Transport.
			mailMessage.saveChanges();
		} catch (Exception e) {
		    XLog.error("sendmail", e);
		}

		return mailMessage;
	}

	/**
	 * Returns true only when Transport.send completes without a MessagingException.
	 */
	public static boolean sendFileMail(MailInfo mailInfo, ArrayList<File> filenames){
        boolean flag = false;
	    Message mail = createAttachmentMail(mailInfo, filenames);
        try {
            Transport.send(mail);
            flag = true;
        } catch (MessagingException e) {
            XLog.error("sendmail", e);
        }
        return flag;
    }
}
