/*
 * Reads notification methods from the desktop application database through NotificationMethodDAO,
 * opening an EntityManager per call and closing it before returning. A PersistenceException is
 * logged, reported as a DB-disconnect event through RmiEventTransmitter, and turned into null for
 * the caller.
 */
package service;

import dao.NotificationMethodDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TNotificationMethods;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum NotificationMethodService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(NotificationMethodService.class);

    private NotificationMethodDAO dao = new NotificationMethodDAO();

    /**
     * Returns every record the DAO lists; null means the database failed, not that none exist.
     */
    public List<TNotificationMethods> getNotificationMethods() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TNotificationMethods> notificationMethods = dao.findAll(entityManager);
                return notificationMethods;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    /**
     * Null covers both a failed database call and whatever the DAO returns for an unknown ID, so
     * callers must treat it as absent either way.
     */
    public TNotificationMethods find(long id) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TNotificationMethods notificationMethod = dao.find(entityManager, id);
                return notificationMethod;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }
}
