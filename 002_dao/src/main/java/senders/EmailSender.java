/*
 * Sends plain-text email over SMTP, using settings passed to the constructor or read from the
 * notification broadcast parameters in the H2 configuration database. The constructor builds one
 * JavaMail property set that selects implicit SSL through a socket factory when sslEnabled is
 * true, and STARTTLS otherwise. sendEmail branches on the same flag. The SSL path opens a
 * Transport itself and logs in with userEmail and password. The other path lets the session's
 * Authenticator supply the credentials to Transport.send. The no-argument constructEmailSender
 * returns null on any failure, so its callers must check the result.
 */
package senders;

import com.sun.mail.util.MailConnectException;

import database.configuratorDB.ConnectH2;

import entity.configuratorDB.NotificationBroadcastParameters;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailSender {

    private static final Logger logger = Logger.getLogger(EmailSender.class);

    /**
     * Built once in the constructor and reused by every sendEmail call on this instance.
     */
    private Properties mailServerProperties;
    private String smtpServerName;
    private String smtpServerPort;
    private boolean smtpAuthEnabled;
    private boolean sslEnabled;
    private String userEmail;
    private String password;

    public EmailSender(String smtpServerName, String smtpServerPort, boolean smtpAuthEnabled, boolean sslEnabled, String userEmail, String password) {

        this.smtpServerName = smtpServerName;
        this.smtpServerPort = smtpServerPort;
        this.smtpAuthEnabled = smtpAuthEnabled;
        this.sslEnabled = sslEnabled;
        this.userEmail = userEmail;
        this.password = password;

        // Properties of this sender only, so the SSL or STARTTLS keys set here do not reach later
        // EmailSender instances.
        mailServerProperties = new Properties();
        mailServerProperties.put("mail.smtp.host", smtpServerName);
        mailServerProperties.put("mail.smtp.port", smtpServerPort);
        // Stored as a Boolean object, unlike the string "true" used for the STARTTLS key below.
        mailServerProperties.put("mail.smtp.auth", smtpAuthEnabled);

        // With SSL the whole connection is encrypted from the start on the configured port.
        // Without it, a plain connection is upgraded through STARTTLS.
        if (sslEnabled) {
            mailServerProperties.put("mail.smtp.socketFactory.port", smtpServerPort);
            mailServerProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

        } else {
            mailServerProperties.put("mail.smtp.starttls.enable", "true");

        }
    }

    /**
     * Opens a new ConnectH2 on each call. Any exception, including a failure while reading the
     * parameters, is logged and turned into null rather than propagated.
     */
    public static EmailSender constructEmailSender() {

        ConnectH2 db = null;
        try {
            db = new ConnectH2();
            NotificationBroadcastParameters params = db.getNotificationBroadcastParameters();
            return constructEmailSender(params);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Copies each parameter field straight into the constructor. A null params throws
     * NullPointerException here, which the public overload catches and sendTestEmail lets through.
     */
    private static EmailSender constructEmailSender(NotificationBroadcastParameters params) {
        return new EmailSender(params.getSmtpServerName(), params.getSmtpServerPort(),
                params.isSmtpAuthEnabled(), params.isSslEnabled(), params.getUserEmail(), params.getPassword());
    }

    public void sendEmail(String emailAddress, String message, String subject) throws AuthenticationFailedException,
            MailConnectException, MessagingException {

        if (sslEnabled) {
            // No Authenticator on this path, because the credentials go directly to
            // transport.connect below.
            Session session = Session.getInstance(mailServerProperties, null);
            Message msg = new MimeMessage(session);

            logger.info("===================");
            logger.info(msg);
            logger.info(userEmail);
            msg.setFrom(new InternetAddress(userEmail));
            // InternetAddress.parse accepts a comma-separated list, so emailAddress may name
            // several recipients.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddress));
            msg.setSubject(subject);
            msg.setText(message);

            Transport transport = session.getTransport("smtp");
            String mfrom = userEmail;
            try {
                // The port is not passed here and comes from mail.smtp.port in the session
                // properties.
                transport.connect(smtpServerName, mfrom, password);

                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                transport.close();
            }

        } else {
            // A new session per send, so edited credentials take effect at once.
            Session session = Session.getInstance(mailServerProperties,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(userEmail, password);
                        }
                    });

            Message msg = new MimeMessage(session);

            msg.setFrom(new InternetAddress(userEmail));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddress));
            msg.setSubject(subject);
            msg.setText(message);

            // Transport.send connects, authenticates through the session Authenticator when
            // mail.smtp.auth is true, sends the message and closes the connection.
            Transport.send(msg);
        }
    }

    public boolean isInitialized() {
        return false;
    }

    /**
     * True for a null sender address as well as for an empty one.
     */
    public boolean senderEmailIsEmpty() {
        return userEmail == null || "".equals(userEmail);
    }

    /**
     * Builds the sender from the given parameters instead of the ones stored in H2. Send failures
     * propagate as MessagingException.
     */
    public static void sendTestEmail(NotificationBroadcastParameters parameters, String email, String subject, String message) throws MessagingException {
        EmailSender sender = constructEmailSender(parameters);
        sender.sendEmail(email, message, subject);
    }
}
