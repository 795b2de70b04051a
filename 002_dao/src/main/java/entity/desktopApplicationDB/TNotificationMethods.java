package entity.desktopApplicationDB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A way of notifying: 1 is Email, 2 is SMS (the order in which the updating tool fills the table).
 */
@Entity
@Table(name = "TNotificationMethods")
public class TNotificationMethods implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "NotificationMethodID")
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
