/*
 * DAO for TArea rows built on GenericDaoImpl; its findAll override runs the same JPQL select of
 * every row as the inherited one.
 */
package dao;

import entity.desktopApplicationDB.TArea;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AreaDAO extends GenericDaoImpl<TArea, Long> {
	private static final Logger logger = Logger.getLogger(AreaDAO.class);

	public AreaDAO() {
		super(TArea.class);
	}

	@Override
	public List<TArea> findAll(EntityManager entityManager) {
		List<TArea> list = entityManager
				.createQuery("SELECT t FROM " + type.getSimpleName() + " t", type).getResultList();
		return list;
	}

}
