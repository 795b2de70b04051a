/*
 * Loads and saves departments in the desktop application database through DepartmentDAO, opening a
 * fresh EntityManager per call and closing it before the result is returned. findAll links each
 * department to its parent found in the same result list, and both lookups then replace each
 * department's employee list with one holding only employees not flagged deleted. save runs the
 * DAO update inside a transaction that is rolled back if still active. A PersistenceException
 * becomes a DB-disconnect event sent through RmiEventTransmitter, and the caller gets null or
 * nothing.
 */
package service;

import dao.DepartmentDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TEmployee;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum DepartmentService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(DepartmentService.class);

    private DepartmentDAO dao = new DepartmentDAO();
    private EmployeeService employeeService = EmployeeService.INSTANCE;
    private ControllerService controllerService = ControllerService.INSTANCE;

    /**
     * Returns null both when the DAO yields no department and when the database fails, so callers
     * cannot tell the two apart.
     */
    public TDeptA find(long id) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            TDeptA department;
            try {
                department = dao.find(entityManager, id);
            } finally {
                entityManager.close();
            }
            if (department != null) {
                removeDeletedEmployees(department);
            }
            return department;
        } catch (PersistenceException e){
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public List<TDeptA> findAll() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            List<TDeptA> departments;
            try {
                departments = dao.findAll(entityManager);
                // Linking sits inside the try so the manager is closed even if linking throws.
                createRelationsBetweenDepartments(departments);
            } finally {
                entityManager.close();
            }
            // Filtering runs on the loaded objects after the manager is closed.
            departments.forEach(this::removeDeletedEmployees);
            return departments;
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }

    }

    /**
     * Swaps in a new filtered list rather than editing the old one; with 5 employees of which 2
     * are deleted, it logs 5, then 3.
     */
    private void removeDeletedEmployees(TDeptA department){
        logger.info("removeDeletedEmployees => start");
        logger.info("Dept => " + department.getDeptName());
        Thread.dumpStack();
        List<TEmployee> employees = department.getEmployees();
        logger.info(employees.size());
        employees = employees.stream().filter(emp -> !emp.isDeleted()).collect(Collectors.toList());
        department.setEmployees(employees);
        logger.info(employees.size());
    }

    /**
     * Only departments present in this list can become parents; a parent ID missing from it leaves
     * the child unlinked.
     */
    private void createRelationsBetweenDepartments(List<TDeptA> departments) {
        for (TDeptA department : departments) {
            Long upperLevelDepartmentID = department.getUpperDepartmentID();
            if (upperLevelDepartmentExists(upperLevelDepartmentID)) {
                createRelationWithUpperLevelDepartment(department, upperLevelDepartmentID, departments);
            }
        }
    }

    /**
     * Zero marks a top-level department; the ID must be non-null, since equals is called on it.
     */
    private boolean upperLevelDepartmentExists(Long upperLevelDepartmentID) {
        return !upperLevelDepartmentID.equals(0L);
    }

    /**
     * Sets both directions of the link so the tree can be walked up or down.
     */
    private void createRelationWithUpperLevelDepartment(TDeptA department, Long upperLevelDepartmentID, List<TDeptA> departments) {
        TDeptA upperLevelDepartment = findDepartmentInList(upperLevelDepartmentID, departments);
        if (upperLevelDepartment != null) {
            upperLevelDepartment.getLowerLevelDepartments().add(department);
            department.setUpperLevelDepartment(upperLevelDepartment);
        }
    }

    /**
     * Linear scan that keeps the last match, so with duplicate IDs the later entry wins; over
     * findAll this costs up to n² comparisons, e.g. 10,000 for 100 departments.
     */
    private TDeptA findDepartmentInList(Long deptID, List<TDeptA> departments) {
        TDeptA result = null;
        for (TDeptA upperLevelDepartmentCandidate : departments) {
            if (upperLevelDepartmentCandidate.getId().equals(deptID)) {
                result = upperLevelDepartmentCandidate;
            }
        }
        return result;
    }

    public void save(TDeptA department) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                entityManager.getTransaction().begin();
                dao.update(entityManager, department);
                entityManager.getTransaction().commit();
            } finally {
                // Reached with an active transaction only when update or commit threw, so the
                // partial write is undone before closing.
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        } catch (PersistenceException e){
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }

    }
}
