/*
 * Saves which doors have notifications turned on, on top of the generic TDoor DAO.
 */
package dao;

import entity.desktopApplicationDB.TDoor;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DoorDAO extends GenericDaoImpl<TDoor, Long> {
	private static final Logger logger = Logger.getLogger(DoorDAO.class);

	public DoorDAO() {
		super(TDoor.class);
	}

	public void saveSelectedDoors(EntityManager entityManager, Set<TDoor> doors) {

		// Set all to false
		List<TDoor> allDoors = findAll(entityManager);
		// The first pass clears notificationsEnabled on every stored door; the second merges the
		// given doors, so any door not in the set ends up disabled and each door in the set keeps
		// the state it carries.
		for (TDoor door : allDoors) {
			door.setNotificationsEnabled(false);
			entityManager.merge(door);
		}

		// Store selected only
		for (TDoor door : doors) {
			entityManager.merge(door);
		}

	}

}
