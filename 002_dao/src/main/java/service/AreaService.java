/*
 * A singleton enum that reads and saves TArea records through AreaDAO, opening a fresh
 * EntityManager for each call and closing it in a finally block. findAll adds a synthetic root
 * area named "All" with id 0, which holds the controllers returned by
 * ControllerService.getRootAreaControllers. It then links each area to its parent and children by
 * matching upperAreaId against the ids in the same list. A PersistenceException triggers a
 * database-disconnect event over RMI, and the method returns null or does nothing.
 */
package service;

import dao.AreaDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TArea;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum AreaService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(AreaService.class);

    private AreaDAO dao = new AreaDAO();
    /**
     * Supplies the controllers attached to the synthetic root area in findAll.
     */
    private ControllerService controllerService = ControllerService.INSTANCE;

    /**
     * Returns null after a database failure. The not-found result is whatever dao.find gives.
     */
    public TArea find(long id) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TArea area = dao.find(entityManager, id);
                return area;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public List<TArea> findAll() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                // The returned list must be modifiable, because the root area is appended to it.
                List<TArea> areas = dao.findAll(entityManager);

                // The root area exists only in memory. Its upperAreaId of -1 marks it as having no
                // parent, so it stays at the top of the tree.
                TArea rootArea = new TArea();
                rootArea.setId(0l);
                rootArea.setUpperLevelArea(null);
                rootArea.setName("All");
                rootArea.setUpperAreaId(-1l);
                rootArea.setControllers(controllerService.getRootAreaControllers());
                areas.add(rootArea);

                // Runs after the root is added so that areas whose upperAreaId is 0 can attach to
                // it. For example, area 5 with upperAreaId 0 ends up in the root's
                // lowerLevelAreas, with the root as its upperLevelArea.
                createRelationsBetweenAreas(areas);
                return areas;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    /**
     * For each area, does a linear search over the whole list, so the cost grows with the square
     * of the area count.
     */
    private void createRelationsBetweenAreas(List<TArea> areas) {
        try {
            for (TArea area : areas) {
                Long upperAreaId = area.getUpperAreaId();
                if (upperLevelAreaExists(upperAreaId)) {
                    createRelationWithUpperLevelArea(area, upperAreaId, areas);
                }
            }
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }

    private boolean upperLevelAreaExists(Long upperAreaId) {
        try {
            // -1 is the marker for "no parent" and the only value that skips linking.
            return !upperAreaId.equals(-1l);
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return false;
        }
    }

    private void createRelationWithUpperLevelArea(TArea area, Long upperAreaId, List<TArea> areas) {
        try {
            TArea upperLevelArea = findAreaInList(upperAreaId, areas);
            // If the parent id is not in the list, the area is left without a parent link.
            if (upperLevelArea != null) {
                upperLevelArea.getLowerLevelAreas().add(area);
                area.setUpperLevelArea(upperLevelArea);
            }
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }

    private TArea findAreaInList(Long areaId, List<TArea> areas) {
        try {
            TArea result = null;
            for (TArea upperLevelAreaCandidate : areas) {
                // Scans the whole list, so when ids repeat, the last matching area wins.
                if (upperLevelAreaCandidate.getId().equals(areaId)) {
                    result = upperLevelAreaCandidate;
                }
            }
            return result;
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public void save(TArea area) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                // If the commit is never reached, the finally block rolls back the still-active
                // transaction before closing.
                entityManager.getTransaction().begin();
                dao.update(entityManager, area);
                entityManager.getTransaction().commit();
            } finally {
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        } catch (PersistenceException e) {
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }
}
