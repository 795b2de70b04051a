/*
 * Shared JPA implementation of GenericDao that every shown entity DAO extends, keyed by the entity
 * class passed to the constructor.
 */
package dao;

import entity.desktopApplicationDB.GenericEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;

public class GenericDaoImpl<T extends GenericEntity, PK extends Serializable> implements GenericDao<T, PK> {
	private static final Logger logger = Logger.getLogger(GenericDaoImpl.class);

	/**
	 * Entity class used by find and to build the JPQL entity name in findAll.
	 */
	protected Class<T> type;

	public GenericDaoImpl(Class<T> type) {
		this.type = type;
	}

	@Override
	public PK create(EntityManager entityManager, T entity) {
		entityManager.persist(entity);
		
		// The id is read as Long and cast to PK without a check, so PK must be Long for the result
		// to be usable; every subclass shown uses Long.
		Long generatedId = entity.getId();
		return (PK) generatedId;
	}

	@Override
	public T find(EntityManager entityManager, PK id) {
		T entity = entityManager.find(type, id);
		return entity;
	}

	@Override
	public void update(EntityManager entityManager, T transientObject) {
		entityManager.merge(transientObject);
	}

	@Override
	public void delete(EntityManager entityManager, T persistentObject) {
		// The passed object may be detached, so it is reloaded by id to give remove a managed
		// instance; a missing row raises the JAX-RS NotFoundException.
		T entity = find(entityManager, (PK) persistentObject.getId());
		if (entity != null) {
			entityManager.remove(entity);
		} else {
			throw new NotFoundException();
		}
	}

	@Override
	public List<T> findAll(EntityManager entityManager) {
		List<T> list = entityManager
				.createQuery("SELECT t FROM " + type.getSimpleName() + " t", type).getResultList();
		return list;
	}

}
