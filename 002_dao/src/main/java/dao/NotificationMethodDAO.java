/*
 * DAO for TNotificationMethods with only the inherited generic operations.
 */
package dao;

import entity.desktopApplicationDB.TNotificationMethods;

public class NotificationMethodDAO extends GenericDaoImpl<TNotificationMethods, Long> {

	public NotificationMethodDAO() {
		super(TNotificationMethods.class);
	}

}
