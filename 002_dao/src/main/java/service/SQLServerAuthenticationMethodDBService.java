/*
 * Saves, merges, deletes and finds DesktopApplicationDB records through
 * DesktopApplicationDatabaseDAO. Every call opens a fresh EntityManager from DBConnection and
 * closes it before returning, so any entity handed back is detached under JPA rules. Exceptions
 * are not caught here and reach the caller.
 */
package service;

import dao.DesktopApplicationDatabaseDAO;

import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;

import javax.persistence.EntityManager;

public enum SQLServerAuthenticationMethodDBService {

    INSTANCE;

    private DesktopApplicationDatabaseDAO dao = new DesktopApplicationDatabaseDAO();

    /**
     * Returns the id the DAO save produced, and only after the transaction has committed.
     */
    public Long save(DesktopApplicationDB entity){
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            Long generatedID = dao.save(entityManager ,entity);
            entityManager.getTransaction().commit();
            return generatedID;
        } finally {
            // The transaction is active here only when begin succeeded but commit was not reached,
            // so a failed save leaves no partial write.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Callers should use the returned entity, since the argument itself is not the instance the
     * DAO merge returns.
     */
    public DesktopApplicationDB merge(DesktopApplicationDB entity){
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            DesktopApplicationDB mergedEntity = dao.merge(entityManager ,entity);
            entityManager.getTransaction().commit();
            return mergedEntity;
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    public void delete(long id){
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            dao.delete(entityManager ,DesktopApplicationDB.class ,id);
            entityManager.getTransaction().commit();
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Reads without a transaction, and whatever dao.find gives for an unknown id is passed
     * straight through.
     */
    public DesktopApplicationDB find(Long id){
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            return dao.find(entityManager ,DesktopApplicationDB.class ,id);
        } finally {
            entityManager.close();
        }
    }
}
