/*
 * Maps one row that links an employee, a notification method and an event type, and is the owning
 * side of TEmployee.notificationSettings. New rows are built with the three-argument constructor
 * and get their id from the database on insert. There is no id setter, so an unsaved instance
 * keeps a null id.
 */
package entity.desktopApplicationDB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One notification an employee's parents get: by this method for this event type. The key is an
 * identity column; the three references are loaded eagerly, as the web reads them detached.
 */
@Entity
@Table(name = "TNotificationSettings")
public class TNotificationSettings implements GenericEntity {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY makes Hibernate issue the insert as soon as persist is called, so that it can read
     * the generated key back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "NotificationSettingID")
    private Long id;

    /**
     * Owns the EmployeeID column; TEmployee.notificationSettings only mirrors it, so this field
     * decides which employee the row belongs to.
     */
    @ManyToOne
    @JoinColumn(name = "EmployeeID")
    private TEmployee employee;

    @ManyToOne
    @JoinColumn(name = "NotificationMethodID")
    private TNotificationMethods notificationMethod;

    @ManyToOne
    @JoinColumn(name = "EventTypeID")
    private TEventType eventType;

    /**
     * No-argument constructor that JPA uses to create instances when it loads rows.
     */
    public TNotificationSettings() {
    }

    public TNotificationSettings(TEmployee employee, TNotificationMethods notificationMethod, TEventType eventType) {
        this.employee = employee;
        this.notificationMethod = notificationMethod;
        this.eventType = eventType;
    }

    @Override
    public Long getId() {
        return id;
    }

    public TEmployee getEmployee() {
        return employee;
    }

    public void setEmployee(TEmployee employee) {
        this.employee = employee;
    }

    public TNotificationMethods getNotificationMethod() {
        return notificationMethod;
    }

    public void setNotificationMethod(TNotificationMethods notificationMethod) {
        this.notificationMethod = notificationMethod;
    }

    public TEventType getEventType() {
        return eventType;
    }

    public void setEventType(TEventType eventType) {
        this.eventType = eventType;
    }
}
