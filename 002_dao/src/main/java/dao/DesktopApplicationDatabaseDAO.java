/*
 * Stores, merges, deletes and finds DesktopApplicationDB records through a caller-supplied
 * EntityManager, outside the generic DAO hierarchy.
 */
package dao;

import entity.configuratorDB.DesktopApplicationDB;

import java.io.Serializable;

import javax.persistence.EntityManager;

public class DesktopApplicationDatabaseDAO {

	public Long save(EntityManager entityManager, DesktopApplicationDB entity) {
		entityManager.persist(entity);

		// The id is read right after persist; whether it is already set depends on the entity's id
		// generation strategy.
		return entity.getId();
	}

	public DesktopApplicationDB merge(EntityManager entityManager, DesktopApplicationDB entity) {
		return entityManager.merge(entity);
	}

	public void delete(EntityManager entityManager, Class<DesktopApplicationDB> entityClass, long id) {
		DesktopApplicationDB entity = find(entityManager, entityClass, id);
		// An unknown id raises RuntimeException instead of doing nothing.
		if (entity != null) {
			entityManager.remove(entity);
		} else {
			throw new RuntimeException("Cannot find entity with id = " + id);
		}
	}

	public DesktopApplicationDB find(EntityManager entityManager, Class<DesktopApplicationDB> clazz, Serializable id) {
		return entityManager.find(clazz, id);
	}
}
