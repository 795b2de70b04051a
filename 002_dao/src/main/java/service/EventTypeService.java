/*
 * Reads event types from the desktop application database through EventTypeDAO, each call on its
 * own EntityManager that is closed before returning. A PersistenceException is logged, sent as a
 * DB-disconnect event through RmiEventTransmitter, and turned into a null result.
 */
package service;

import dao.EventTypeDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TEventType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum EventTypeService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(EventTypeService.class);

    private EventTypeDAO dao = new EventTypeDAO();

    /**
     * Which event types count as entrance and exit is decided in the DAO; null means the database
     * failed.
     */
    public List<TEventType> getEntranceAndExitEventTypes() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TEventType> entranceAndExitEventTypes = dao.getEntranceAndExitEventTypes(entityManager);
                return entranceAndExitEventTypes;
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
     * Null covers both a failed database call and whatever the DAO returns for an unknown ID.
     */
    public TEventType find(long id) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TEventType eventType = dao.find(entityManager, id);
                return eventType;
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
