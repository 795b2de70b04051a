/*
 * Finds and bulk-deletes the TNotificationSettings rows belonging to one employee, navigating the
 * employee association by id.
 */
package dao;

import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TNotificationSettings;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class NotificationSettingsDAO extends GenericDaoImpl<TNotificationSettings, Long> {

	public NotificationSettingsDAO() {
		super(TNotificationSettings.class);
	}

	public List<TNotificationSettings> findByEmployeeId(EntityManager entityManager, Long employeeId) {
		// Returns an empty list when the employee has no settings.
		Query query = entityManager.createQuery(
				"SELECT t FROM " + TNotificationSettings.class.getSimpleName() + " t WHERE t.employee.id = :emp");
		query.setParameter("emp", employeeId);

		List<TNotificationSettings> result = query.getResultList();

		return result;
	}

	public void resetEmployeeSettings(EntityManager entityManager, TEmployee employee) {
		// A bulk JPQL delete runs straight in the database: it needs an active transaction, skips
		// entity callbacks and cascades, and leaves settings objects already loaded in the
		// persistence context stale.
		Query query = entityManager.createQuery(
				"DELETE FROM " + TNotificationSettings.class.getSimpleName() + " t WHERE t.employee.id = :emp");
		query.setParameter("emp", employee.getId());
		query.executeUpdate();
	}

}
