/*
 * Inserts, merges, deletes and finds configuration records for the desktop application database
 * through DesktopApplicationDatabaseDAO, each call on its own EntityManager. Write methods wrap
 * the DAO call in begin and commit, and their finally blocks roll back any still-active
 * transaction before closing. Unlike the other services, exceptions are not caught here and reach
 * the caller.
 */
package service;

import dao.DesktopApplicationDatabaseDAO;

import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;

import javax.persistence.EntityManager;

public enum DesktopApplicationDBService {

    INSTANCE;

    private DesktopApplicationDatabaseDAO dao = new DesktopApplicationDatabaseDAO();

    /**
     * Returns the ID the DAO reports for the inserted row, read before commit.
     */
    public Long save(DesktopApplicationDB entity) {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            // begin insert transaction
            entityManager.getTransaction().begin();
            Long generatedID = dao.save(entityManager, entity);
            // commit transaction
            entityManager.getTransaction().commit();
            return generatedID;
        } finally {
            // Still active only if the DAO call or commit threw; rolling back leaves no half-done
            // insert.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    public DesktopApplicationDB merge(DesktopApplicationDB entity) {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            // begin transaction
            entityManager.getTransaction().begin();
            // The caller should use the returned entity, not the argument, as the result of the
            // merge.
            DesktopApplicationDB mergedEntity = dao.merge(entityManager, entity);
            // commit transaction
            entityManager.getTransaction().commit();
            return mergedEntity;
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    public void delete(long id) {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            // begin transaction
            entityManager.getTransaction().begin();
            dao.delete(entityManager, DesktopApplicationDB.class, id);
            // commit transaction
            entityManager.getTransaction().commit();
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Read-only, so no transaction is opened; the manager is closed even when find throws.
     */
    public DesktopApplicationDB find(Long id) {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            return dao.find(entityManager, DesktopApplicationDB.class, id);
        } finally {
            entityManager.close();
        }
    }

}
