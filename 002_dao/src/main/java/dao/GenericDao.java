/*
 * Contract for per-entity DAOs: create, find, update, delete and findAll over GenericEntity types,
 * each taking the EntityManager from the caller so transaction handling stays outside.
 */
package dao;

import entity.desktopApplicationDB.GenericEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

public interface GenericDao<T extends GenericEntity, PK extends Serializable> {

	PK create(EntityManager entityManager, T entity);

	T find(EntityManager entityManager, PK id);

	void update(EntityManager entityManager, T transientObject);

	void delete(EntityManager entityManager, T persistentObject);

	List<T> findAll(EntityManager entityManager);
}
