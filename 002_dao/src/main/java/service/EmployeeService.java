/*
 * Reads and updates employees in the desktop application database through EmployeeDAO, each call
 * on its own EntityManager that is closed before returning. getEmployeesWithDepartments attaches
 * each employee to a department object, caching departments by ID and fetching unknown ones
 * through DepartmentService. A PersistenceException is logged and reported as a DB-disconnect
 * event through RmiEventTransmitter, with null or nothing returned, while a NoResultException from
 * a card lookup simply yields null.
 */
package service;

import dao.EmployeeDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TEmployee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum EmployeeService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(EmployeeService.class);

    private EmployeeDAO dao = new EmployeeDAO();

    /**
     * Returns null on database failure as well as when the DAO finds nothing.
     */
    public TEmployee find(long id) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TEmployee employee = dao.find(entityManager, id);
                return employee;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }

    }

    public List<TEmployee> findAll() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TEmployee> employees = dao.findAll(entityManager);
                return employees;
            } finally {
                entityManager.close();
            }
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }

    }

    public void save(TEmployee employee) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                entityManager.getTransaction().begin();
                dao.update(entityManager, employee);
                entityManager.getTransaction().commit();
            } finally {
                // Active only if update or commit threw, so the change is undone before closing.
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

    /**
     * NoResultException must be caught before PersistenceException, its superclass, or an unknown
     * card would count as a disconnect.
     */
    public TEmployee findByCardNumber(int cardNumber) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                TEmployee employee = dao.findByCardNumber(entityManager, cardNumber);
                return employee;
            } finally {
                entityManager.close();
            }
        } catch (NoResultException e){
            // An unknown card is no database failure.
            return null;
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public List<TEmployee> findByDepartment(Long departmentId) {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TEmployee> employees = dao.findByDepartment(entityManager, departmentId);
                return employees;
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
     * Keeps only employees whose department has ID 0; each must have a non-null department, since
     * getId is called on it.
     */
    public List<TEmployee> getEmployeesWithZeroDepartmentId() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TEmployee> employees = dao.getEmployeesWithoutDepartment(entityManager);
                employees.removeIf(employee -> employee.getDepartment().getId() != 0);
                return employees;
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
     * Builds a department cache keyed by ID, seeded with a synthetic root "All" at ID 0 so
     * employees with ID 0 never trigger a lookup.
     */
    public List<TEmployee> getEmployeesWithDepartments() {
        try {
            EntityManager entityManager = DBConnection.createEntityManager();
            List<TEmployee> employees;
            try {
                employees = dao.findAll(entityManager);
                Map<Long, TDeptA> departments = new HashMap<>();

                TDeptA rootDepartment = new TDeptA();
                rootDepartment.setId(0L);
                rootDepartment.setDeptName("All");
                rootDepartment.setEmployees(new ArrayList<>());
                departments.put(0L, rootDepartment);

                for (TEmployee employee : employees) {
                    Long departmentId = employee.getDepartmentId();
                    TDeptA department;
                    // A null department ID goes straight to the root.
                    if (departmentId == null) {
                        department = rootDepartment;
                    } else if (departments.containsKey(departmentId)) {
                        department = departments.get(departmentId);
                    } else {
                        // Read here, not kept in a field: DepartmentService creates this enum while
                        // its own INSTANCE is still null.
                        department = DepartmentService.INSTANCE.find(departmentId);
                        if (department != null) {
                            // It comes with its employees; the loop adds each of them again.
                            department.setEmployees(new ArrayList<>());
                        }
                        // A null result is cached too, so later employees with the same ID skip
                        // the query; e.g. A and B in department 5 cost one lookup, and if it
                        // failed both land in the root.
                        departments.put(departmentId, department);
                    }

                    // Covers both a missing department and one DepartmentService could not load.
                    if (department == null) {
                        department = rootDepartment;
                    }
                    department.getEmployees().add(employee);
                    employee.setDepartment(department);
                }
            } finally {
                entityManager.close();
            }
            // Runs after the manager is closed, only reading the links set above.
            logger.info("Start iterating");
            for (TEmployee emp : employees) {
                logger.info(emp.getId() + " " + emp.getName() + " " + emp.getDepartmentId());
                if (emp.getDepartment() != null) {
                    logger.info(emp.getDepartment().getDeptName());
                } else {
                    logger.info("Department is null");
                }
            }
            return employees;
        } catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }
}
