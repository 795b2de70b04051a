/*
 * DAO for TEventType; besides the generic operations it loads the two event types with ids 10 and
 * 11.
 */
package dao;

import entity.desktopApplicationDB.TEventType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class EventTypeDAO extends GenericDaoImpl<TEventType, Long> {

	public EventTypeDAO() {
		super(TEventType.class);
	}

	public List<TEventType> getEntranceAndExitEventTypes(EntityManager entityManager) {
		Query query = entityManager.createQuery(
				"SELECT t FROM " + TEventType.class.getSimpleName() + " t WHERE t.id = 10 OR t.id = 11");
		// The query sets no order, and an id missing from the table is simply absent from the
		// list.
		List<TEventType> result = query.getResultList();
		return result;
	}

}
