/*
 * DAO for TDeptA departments on top of GenericDaoImpl; findAll selects every row by entity name.
 */
package dao;

import entity.desktopApplicationDB.TDeptA;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DepartmentDAO extends GenericDaoImpl<TDeptA, Long> {
	private static final Logger logger = Logger.getLogger(DepartmentDAO.class);

	public DepartmentDAO() {
		super(TDeptA.class);
	}

	public List<TDeptA> findAllWithEmployees() {
		// Returns null; no query is run.
		return null;
	}

	@Override
	public List<TDeptA> findAll(EntityManager entityManager) {
		List<TDeptA> list = entityManager
				.createQuery("SELECT t FROM " + type.getSimpleName() + " t", type).getResultList();
		return list;
	}

}
