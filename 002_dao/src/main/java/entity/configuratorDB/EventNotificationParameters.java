/*
 * A serializable bean of getters and setters with no checks of its own. The id, the
 * comma-separated lists and the template are held exactly as set, and any parsing or validation
 * must happen where they are used.
 */
package entity.configuratorDB;

import java.io.Serializable;

/**
 * Notification settings of one event type (tb_event_notification_parameters); the id is the
 * event type id (10 exit, 11 entrance, 41 alarm, 72 fire alarm). translatedName is the caption
 * the web screens show; it is not stored.
 */
public class EventNotificationParameters implements Serializable {

    /**
     * A fixed value for Java serialization; changing it breaks the deserialization of instances
     * written earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An int that defaults to 0 until set, which is none of the event type ids listed above.
     */
    private int id;
    private String name;
    private String translatedName;
    private String emailSubject;
    private String messageTemplate;
    /** Comma-separated. */
    private String alarmPhoneNumbers;
    /** Comma-separated. */
    private String alarmEmailAddresses;
    /**
     * A Boolean, so null stands for an unset value as opposed to false; unboxing null into a
     * boolean throws NullPointerException.
     */
    private Boolean emailNotificationEnabled;
    /**
     * Same three states as emailNotificationEnabled: true, false or null.
     */
    private Boolean smsNotificationEnabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTranslatedName() {
        return translatedName;
    }

    public void setTranslatedName(String translatedName) {
        this.translatedName = translatedName;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getAlarmPhoneNumbers() {
        return alarmPhoneNumbers;
    }

    public void setAlarmPhoneNumbers(String alarmPhoneNumbers) {
        this.alarmPhoneNumbers = alarmPhoneNumbers;
    }

    public String getAlarmEmailAddresses() {
        return alarmEmailAddresses;
    }

    public void setAlarmEmailAddresses(String alarmEmailAddresses) {
        this.alarmEmailAddresses = alarmEmailAddresses;
    }

    public Boolean getEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }

    public void setEmailNotificationEnabled(Boolean emailNotificationEnabled) {
        this.emailNotificationEnabled = emailNotificationEnabled;
    }

    public Boolean getSmsNotificationEnabled() {
        return smsNotificationEnabled;
    }

    public void setSmsNotificationEnabled(Boolean smsNotificationEnabled) {
        this.smsNotificationEnabled = smsNotificationEnabled;
    }
}
