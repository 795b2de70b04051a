/*
 * Reads and updates TEmployee records: update copies only the non-null fields of an incoming
 * employee onto the stored one, and the finders query by card number, by department, or for
 * employees with no department. That last one uses native SQL through the Hibernate Session and
 * builds unmanaged, partially filled employees that all point at a department object with id 0.
 */
package dao;

import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TEmployee;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

public class EmployeeDAO extends GenericDaoImpl<TEmployee, Long> {
	private static final Logger logger = Logger.getLogger(EmployeeDAO.class);

	public EmployeeDAO() {
		super(TEmployee.class);
	}

	@Override
	public void update(EntityManager entityManager, TEmployee employee) {
		// Loads the stored employee by the incoming id; if no row exists, existingEmployee is null
		// and the method fails with a runtime exception.
		TEmployee existingEmployee = find(entityManager, employee.getId());

		// A null field means leave unchanged, so this method cannot clear a field to null; an
		// incoming employee with only email set changes only the email.
		if (employee.getEmployeeCode() != null) existingEmployee.setEmployeeCode(employee.getEmployeeCode());
		if (employee.getName() != null) existingEmployee.setName(employee.getName());
		if (employee.getSurname() != null) existingEmployee.setSurname(employee.getSurname());
		if (employee.getCardNumber() != null) existingEmployee.setCardNumber(employee.getCardNumber());
		if (employee.getPin() != null) existingEmployee.setPin(employee.getPin());

		if (employee.getBirthday() != null) existingEmployee.setBirthday(employee.getBirthday());
		if (employee.getCertificate() != null) existingEmployee.setCertificate(employee.getCertificate());
		if (employee.getHome() != null) existingEmployee.setHome(employee.getHome());
		if (employee.getPhone() != null) existingEmployee.setPhone(employee.getPhone());
		if (employee.getEmail() != null) existingEmployee.setEmail(employee.getEmail());

		if (employee.getCar() != null) existingEmployee.setCar(employee.getCar());
		if (employee.getJobId() != null) existingEmployee.setJobId(employee.getJobId());
		if (employee.getDepartment() != null) existingEmployee.setDepartment(employee.getDepartment());
		if (employee.getRegDate() != null) existingEmployee.setRegDate(employee.getRegDate());
		if (employee.getEndDate() != null) existingEmployee.setEndDate(employee.getEndDate());
		
		if (employee.getAccessid() != null) existingEmployee.setAccessid(employee.getAccessid());
		if (employee.getLeaveDate() != null) existingEmployee.setLeaveDate(employee.getLeaveDate());
		if (employee.getPassword() != null) existingEmployee.setPassword(employee.getPassword());

		if (employee.getMapId() != null) existingEmployee.setMapId(employee.getMapId());

		if (employee.getxPoint() != null) existingEmployee.setxPoint(employee.getxPoint());
		if (employee.getyPoint() != null) existingEmployee.setyPoint(employee.getyPoint());

		if (employee.getOwnerDoor() != null) existingEmployee.setOwnerDoor(employee.getOwnerDoor());
		if (employee.getLastEventId() != null) existingEmployee.setLastEventId(employee.getLastEventId());
		if (employee.getEvent2EmpId() != null) existingEmployee.setEvent2EmpId(employee.getEvent2EmpId());
		if (employee.getTimeStampx() != null) existingEmployee.setTimeStampx(employee.getTimeStampx());
		if (employee.getTimeStamp() != null) existingEmployee.setTimeStamp(employee.getTimeStamp());
		if (employee.getJobId() != null) existingEmployee.setJobId(employee.getJobId());

		if (employee.getParentEmailAddresses() != null) existingEmployee.setParentEmailAddresses(employee.getParentEmailAddresses());
		if (employee.getParentPhoneNumbers() != null) existingEmployee.setParentPhoneNumbers(employee.getParentPhoneNumbers());

		if (employee.getNotificationsEnabled() != null) existingEmployee.setNotificationsEnabled(employee.getNotificationsEnabled());

		// existingEmployee came from find and is already managed, so the setters above have
		// changed it; merge returns that same instance.
		entityManager.merge(existingEmployee);
	}

	public TEmployee findByCardNumber(EntityManager entityManager, int cardNumber) {
		// Card numbers are stored as strings, so the int is converted first: 123 becomes "123",
		// and a stored value with leading zeros such as "0123" would not match.
		String cardNo = String.valueOf(cardNumber);
		// getSingleResult throws NoResultException when no employee has the card and
		// NonUniqueResultException when several do.
		Object employee = entityManager.createQuery("SELECT t FROM " + TEmployee.class.getSimpleName()
				+ " t WHERE t.cardNumber = :cardNo").setParameter("cardNo", cardNo).getSingleResult();

		return (TEmployee) employee;
	}

	public List<TEmployee> findByDepartment(EntityManager entityManager, Long departmentId) {
		// Matches on the department association's id, which makes the path an inner join, so
		// employees with no department are not returned.
		List<TEmployee> employees = entityManager
				.createQuery("SELECT t FROM " + TEmployee.class.getSimpleName() + " t WHERE t.department.id = :deptId")
				.setParameter("deptId", departmentId).getResultList();
		return employees;
	}

	public List<TEmployee> getEmployeesWithoutDepartment(EntityManager entityManager) {
		List<TEmployee> employees = new ArrayList<TEmployee>();
		try {
			// Native SQL against the TEmployee table with its database column names; it picks rows
			// with DeptID 0 that are not marked Deleted.
			String queryString = "SELECT EmployeeID as emp_id, EmployeeName as emp_name, EnglishName as surname, CardNo as cardNumber FROM "
					+ TEmployee.class.getSimpleName() + " WHERE DeptID = 0 AND Deleted = 0";
			SQLQuery q = ((Session) entityManager.getDelegate()).createSQLQuery(queryString);
			q.addScalar("emp_id", StandardBasicTypes.LONG);
			q.addScalar("emp_name", StandardBasicTypes.STRING);
			q.addScalar("surname", StandardBasicTypes.STRING);
			q.addScalar("cardNumber", StandardBasicTypes.STRING);

			List<Object[]> employeesObj = q.list();

			// The logging in this method only writes the row count and column values; it does not
			// affect the result.
			logger.info(employeesObj.size());

			for (Object[] o : employeesObj) {
				logger.info(o.getClass());
				logger.info(o);
				logger.info(o[1]);
				logger.info(o[0]);
			}

			// One shared TDeptA with id 0 is attached to every returned employee; it is a new
			// object, not loaded from the database.
			TDeptA deptA = new TDeptA();
			deptA.setId(0l);

			for (Object[] o : employeesObj) {
				TEmployee e = new TEmployee();
				logger.info(o[0].getClass());
				e.setId((Long) o[0]);
				logger.info(o[1]);
				logger.info((String) o[1]);
				logger.info(o[2]);
				logger.info((String) o[2]);
				e.setName((String) o[1]);
				e.setSurname((String) o[2]);
				e.setCardNumber((String) o[3]);
				e.setDepartment(deptA);

				employees.add(e);
			}
		} catch (Exception e) {
			logger.error("", e);
		}

		return employees;
	}

}
