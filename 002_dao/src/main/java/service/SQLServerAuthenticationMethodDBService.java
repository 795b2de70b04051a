package service;

import dao.DesktopApplicationDatabaseDAO;

import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;

import javax.persistence.EntityManager;

/**
 * Each call opens its own entity manager and transaction.
 */
public enum SQLServerAuthenticationMethodDBService {

    INSTANCE;

    private DesktopApplicationDatabaseDAO dao = new DesktopApplicationDatabaseDAO();

    /**
     * Returns the ID produced by the DAO once the transaction commits.
     */
    public Long save(DesktopApplicationDB entity){
        EntityManager entityManager = DBConnection.createEntityManager();
        entityManager.getTransaction().begin();
        Long generatedID = dao.save(entityManager ,entity);
        entityManager.getTransaction().commit();
        return generatedID;
    }

    public DesktopApplicationDB merge(DesktopApplicationDB entity){
        EntityManager entityManager = DBConnection.createEntityManager();
        entityManager.getTransaction().begin();
        DesktopApplicationDB mergedEntity = dao.merge(entityManager ,entity);
        entityManager.getTransaction().commit();
        return mergedEntity;
    }

    public void delete(long id){
        EntityManager entityManager = DBConnection.createEntityManager();
        entityManager.getTransaction().begin();
        dao.delete(entityManager ,DesktopApplicationDB.class ,id);
        entityManager.getTransaction().commit();
    }

    /**
     * Runs outside a transaction.
     */
    public DesktopApplicationDB find(Long id){
        EntityManager entityManager = DBConnection.createEntityManager();
        return dao.find(entityManager ,DesktopApplicationDB.class ,id);
    }
}
