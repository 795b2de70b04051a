/*
 * Maps a door row with a read-only name and address and one writable flag, notificationsEnabled,
 * which is the only field with a setter.
 */
package entity.desktopApplicationDB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A door of a controller. The address is zero-based (door 1 of a packet is address 0).
 */
@Entity
@Table(name = "TDoor")
public class TDoor implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "DoorID")
    private Long id;

    @Column(name = "DoorName")
    private String doorName;

    @Column(name = "DoorAddress")
    private Integer doorAddress;

    /**
     * Primitive, so a new instance reads false and the flag cannot express "not given", unlike
     * TEmployee's Boolean flag.
     */
    @Column(name = "NotificationsEnabled")
    private boolean notificationsEnabled;

    @Override
    public Long getId() {
        return id;
    }

    public String getDoorName() {
        return doorName;
    }

    public Integer getDoorAddress() {
        return doorAddress;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
