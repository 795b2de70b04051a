/*
 * Looks up TControl controllers by IP and port, by port alone, or by area, using JPQL through the
 * caller's EntityManager; root-area controllers are read with a native SQL query and turned into
 * partially filled TControl objects.
 */
package dao;

import entity.desktopApplicationDB.TControl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

public class ControllerDAO extends GenericDaoImpl<TControl, Long> {
	private static final Logger logger = Logger.getLogger(ControllerDAO.class);

	public ControllerDAO() {
		super(TControl.class);
	}

	public TControl findByIpAddressAndPort(EntityManager entityManager, String ip, Integer port) {
		List<TControl> controllers = entityManager
				.createQuery("SELECT t FROM " + TControl.class.getSimpleName() + " t WHERE t.ip = :ip AND t.port = :port")
				.setParameter("ip", ip).setParameter("port", port).getResultList();
		// No match returns null; if several rows share the ip and port, the first in result order
		// is returned.
		if (controllers.isEmpty()) {
			return null;
		} else {
			return controllers.get(0);
		}
	}

	public List<TControl> findByPort(EntityManager entityManager, Integer port) {
		List<TControl> controllers = entityManager.createQuery("SELECT t FROM " + TControl.class.getSimpleName()
				+ " t WHERE t.port = :port").setParameter("port", port).getResultList();
		return controllers;
	}

	public List<TControl> findByArea(EntityManager entityManager, byte area) {
		// The byte area is bound to areaId as given; an empty list comes back when no controller
		// matches.
		List<TControl> controllers = entityManager.createQuery("SELECT t FROM " + TControl.class.getSimpleName()
				+ " t WHERE t.areaId = :area").setParameter("area", area).getResultList();
		return controllers;
	}

	public List<TControl> getRootAreaControllers(EntityManager entityManager) {
		// Native SQL: the table name comes from the entity's simple class name and the columns use
		// database names ControlID, Name, IP and port.
		String queryString = "SELECT ControlID as contr_id, Name as name, IP as ip, port FROM "
				+ TControl.class.getSimpleName() + " WHERE AreaID = 0";
		// Unwrapping to a Hibernate Session allows addScalar, which fixes each column's Java type
		// so the casts to Long, String and Integer below hold.
		SQLQuery q = ((Session) entityManager.getDelegate()).createSQLQuery(queryString);
		q.addScalar("contr_id", StandardBasicTypes.LONG);
		q.addScalar("name", StandardBasicTypes.STRING);
		q.addScalar("ip", StandardBasicTypes.STRING);
		q.addScalar("port", StandardBasicTypes.INTEGER);
		List<Object[]> controllersObj = q.list();
		List<TControl> controls = new ArrayList<TControl>();
		for (Object[] o : controllersObj) {
			// Only id, name, ip and port are set; other TControl fields keep their defaults, and
			// these new objects are not managed by the EntityManager.
			TControl controller = new TControl();
			controller.setId((Long) o[0]);
			controller.setName((String) o[1]);
			controller.setIp((String) o[2]);
			controller.setPort((Integer) o[3]);
			controls.add(controller);
		}
		return controls;
	}

}
