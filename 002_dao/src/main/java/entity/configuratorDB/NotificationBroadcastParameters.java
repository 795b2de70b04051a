/*
 * Carries the mail and SMS gateway settings between the web configurator and the server as a plain
 * Serializable bean of getter and setter pairs. Every field is a wrapper type, so any field can be
 * left null on its own. The two flags are Boolean rather than boolean for the same reason, and
 * their accessors hand back that Boolean, which may be null.
 */
package entity.configuratorDB;

import java.io.Serializable;

/**
 * SMTP and SMS gateway settings (tb_notification_info). A null value means "not given":
 * ConnectH2.updateNotificationBroadcastParameters keeps the stored value for it.
 */
public class NotificationBroadcastParameters implements Serializable {

    /**
     * Fixed serialization version, so an instance written with this value can be read back by any
     * copy of the class that keeps the same value.
     */
    private static final long serialVersionUID = 1L;

    private String smtpServerName;
    /**
     * Held as text, like the server name; nothing in this class parses it or checks its range.
     */
    private String smtpServerPort;
    private Boolean sslEnabled;
    private Boolean smtpAuthEnabled;
    private String userEmail;
    private String password;
    private String smsSenderName;
    private String smsProductToken;

    public String getSmtpServerName() {
        return smtpServerName;
    }

    public void setSmtpServerName(String smtpServerName) {
        this.smtpServerName = smtpServerName;
    }

    public String getSmtpServerPort() {
        return smtpServerPort;
    }

    public void setSmtpServerPort(String smtpServerPort) {
        this.smtpServerPort = smtpServerPort;
    }

    /**
     * Returns the wrapper unchanged, so unboxing it into a boolean throws a NullPointerException
     * when the flag was not given.
     */
    public Boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public Boolean isSmtpAuthEnabled() {
        return smtpAuthEnabled;
    }

    public void setSmtpAuthEnabled(Boolean smtpAuthEnabled) {
        this.smtpAuthEnabled = smtpAuthEnabled;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmsSenderName() {
        return smsSenderName;
    }

    public void setSmsSenderName(String smsSenderName) {
        this.smsSenderName = smsSenderName;
    }

    public String getSmsProductToken() {
        return smsProductToken;
    }

    public void setSmsProductToken(String smsProductToken) {
        this.smsProductToken = smsProductToken;
    }
}
