package entity.desktopApplicationDB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An event type of the desktop application, e.g. 10 exit, 11 entrance, 41 alarm, 72 fire alarm.
 */
@Entity
@Table(name = "TEventType")
public class TEventType implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "EventID")
    private Long id;

    @Column(name = "Event")
    private String event;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

}
