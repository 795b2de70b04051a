/*
 * A singleton enum that looks up and saves TControl records in the desktop database through
 * ControllerDAO, opening a fresh EntityManager per call. It also looks up real controllers in the
 * H2 configuration database. The central path maps a real IP and port to an H2 record, takes its
 * virtual port, and finds the desktop controller by that port alone when the port is unique.
 * Otherwise it tries each address of this machine in turn. setNamesToCoreControllers uses that
 * lookup to copy desktop names onto ControllerInfo objects. find and findAll let
 * PersistenceException propagate. The other methods that open the desktop database send a
 * disconnect event and return null or do nothing.
 */
package service;

import dao.ControllerDAO;

import dataType.ControllerInfo;

import database.configuratorDB.ConnectH2;
import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TControl;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum ControllerService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(ControllerService.class);

    private ControllerDAO dao = new ControllerDAO();

    /**
     * No catch here, so a PersistenceException reaches the caller.
     */
    public TControl find(long id) {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            TControl controller = dao.find(entityManager, id);
            return controller;
        } finally {
            entityManager.close();
        }
    }

    public List<TControl> findAll() {
        EntityManager entityManager = DBConnection.createEntityManager();
        try {
            List<TControl> controllers = dao.findAll(entityManager);
            return controllers;
        } finally {
            entityManager.close();
        }
    }

    /**
     * A failed update leaves the transaction active, and the finally block then rolls it back
     * before closing.
     */
    public void save(TControl controller) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                entityManager.getTransaction().begin();
                dao.update(entityManager, controller);
                entityManager.getTransaction().commit();
            } finally {
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }

    public TControl findByIpAddressAndPort(String ip, Integer port) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TControl controller = dao.findByIpAddressAndPort(entityManager, ip, port);
                return controller;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    /**
     * Returns null without touching the database when no entity manager factory exists yet, for
     * example when no desktop database was selected at startup.
     */
    public TControl findByServerIpAndVirtualPort(int virtualPort) {
        try {
            if (!DBConnection.entityManagerFactoryCreated()) {
                return null;
            }

            List<TControl> controllersWithVirtualPort = null;
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                controllersWithVirtualPort = dao.findByPort(entityManager, virtualPort);
                // Exactly one match is returned at once. For zero or several matches, for example
                // two controllers both on port 5000, the address loop below narrows the search by
                // host.
                if (controllersWithVirtualPort != null && controllersWithVirtualPort.size() == 1) {
                    return controllersWithVirtualPort.get(0);
                }
                // ambiguous or missing port match: try each address of this server
                try {
                    List<String> serverIpAddresses = getServerPossibleIpAdressess();

                    for (String serverIpAddress : serverIpAddresses) {
                        // Addresses are tried in interface enumeration order, with "localhost"
                        // last, and the first controller found wins.
                        TControl controller = dao.findByIpAddressAndPort(entityManager, serverIpAddress, virtualPort);
                        if (controller != null) {
                            return controller;
                        }
                    }
                } catch (SocketException e) {
                    // A failure while listing network interfaces ends the search with null.
                    return null;
                }
                return null;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    private List<String> getServerPossibleIpAdressess() throws SocketException {
        try {
            List<String> ipAddresses = new ArrayList<>();
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    ipAddresses.add(inetAddress.toString().replaceAll("/", ""));
                }
            }
            ipAddresses.add("localhost");

            return ipAddresses;
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    /**
     * An H2 failure is logged and treated the same as not finding the controller, which returns
     * null.
     */
    public TControl findControllerByRealIp(String ip, int port) {
        try {
            TControl realController = null;
            try {
                ConnectH2 db = new ConnectH2();
                realController = db.getControllerByIpAndPort(ip, port);
            } catch (Exception e) {
                logger.error("Cannot find controller in h2-database", e);
            }

            if (realController == null) {
                logger.error("Controller is null");
                return null;
            }
            logger.info("Controller socket => " + ip + ":" + port);

            // The desktop record is found through the virtual port stored in H2, not through the
            // real IP and port.
            return findByServerIpAndVirtualPort(realController.getVirtualPort());
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public List<TControl> findAllControllersInArea(TControl controller) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TControl> controllers = dao.findByArea(entityManager, controller.getAreaId());
                return controllers;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public ControllerInfo findInH2DatabaseByVirtualPort(TControl control) {

        try {
            ControllerInfo realController = null;
            ConnectH2 db = null;
            try {
                db = new ConnectH2();
                // The desktop record's port is used as the virtual port key in H2. An H2 failure
                // is logged and returns null.
                realController = db.getControllerByVirtualPort(control.getPort());
            } catch (Exception e) {
                logger.error("Cannot find controller in h2-database", e);
            }
            return realController;
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public List<TControl> getRootAreaControllers() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TControl> controllers = dao.getRootAreaControllers(entityManager);
                return controllers;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    /**
     * Updates the given vector's elements in place and returns the same vector. Without a desktop
     * database it is returned unchanged, and a name is copied only when the matched controller has
     * a non-null one.
     */
    public Vector<ControllerInfo> setNamesToCoreControllers(Vector<ControllerInfo> controllersFromCore) {
        try {
            if (DBConnection.entityManagerFactoryCreated()) {
                for (ControllerInfo controllerInfo : controllersFromCore) {
                    TControl controller = findByServerIpAndVirtualPort(controllerInfo.portVirtual);
                    if (controller != null && controller.getName() != null) {
                        controllerInfo.name = controller.getName();
                    }
                }
            }
            return controllersFromCore;
        } catch (PersistenceException e) {
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }
}
