/*
 * Saves and looks up doors in the desktop application database, each database call using its own
 * EntityManager. findByControllerInfo gathers doors from controllers that ControllerService
 * matches to ControllerInfo entries. A PersistenceException is logged, reported as a DB-disconnect
 * event through RmiEventTransmitter, and turned into null or a silent return.
 */
package service;

import dao.DoorDAO;

import dataType.ControllerInfo;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TControl;
import entity.desktopApplicationDB.TDoor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum DoorService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(DoorService.class);
    private ControllerService controllerService;
    private DoorDAO dao = new DoorDAO();

    /**
     * ControllerService.INSTANCE is read when this enum constant is constructed, not at each call.
     */
    DoorService() {
        controllerService = ControllerService.INSTANCE;
    }

    /**
     * save doors in desktop application database
     */
    public void saveSelectedDoors(Set<TDoor> doors) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                entityManager.getTransaction().begin();
                dao.saveSelectedDoors(entityManager, doors);
                entityManager.getTransaction().commit();
            } finally {
                // An active transaction here means saving or commit failed, so the whole batch is
                // rolled back.
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }


    public List<TDoor> findAll() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TDoor> doors = dao.findAll(entityManager);
                return doors;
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
     * Looks up each controller by virtual port alone and skips unknown ones; with three entries
     * where one is unknown and the others have 4 and 2 doors, the result holds 6 doors. Two
     * entries with the same port add that controller's doors twice.
     */
    public List<TDoor> findByControllerInfo(Vector<ControllerInfo> allControllersFromCore) {
        try {
            List<TDoor> doors = new ArrayList<>();
            for (ControllerInfo controllerInfo : allControllersFromCore) {
                TControl controller = controllerService.findByServerIpAndVirtualPort(controllerInfo.portVirtual);
                if (controller == null) {
                    continue;
                }
                doors.addAll(controller.getDoors());
            }
            return doors;
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }
}
