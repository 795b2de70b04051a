package entity.desktopApplicationDB;

import java.io.Serializable;

/**
 * An entity of the desktop application's database, as the generic DAOs see it: every table has a
 * numeric key read as a Long. Entities cross RMI to the web application, so they are Serializable.
 */
public interface GenericEntity extends Serializable {

    Long getId();
}
