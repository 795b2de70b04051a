/*
 * Client-side gateway to a remote service found through the RMI registry on the local host. A
 * single lazily created instance looks the service up once and registers itself as a remote
 * observer. Its operation methods then pass their arguments straight to that service stub and let
 * remote and checked exceptions reach the caller. Server callbacks arrive through update and are
 * handed to RmiEventBroadcaster. The static stub is shared by all instances, and reconnect clears
 * it so that a fresh lookup happens.
 */
package connect;

import dataType.ControllerInfo;
import dataType.SMSStatusCode;

import entity.configuratorDB.DesktopApplicationDB;
import entity.configuratorDB.EventNotificationParameters;
import entity.configuratorDB.NotificationBroadcastParameters;
import entity.configuratorDB.Role;
import entity.configuratorDB.SQLServerAuthenticationMethod;
import entity.desktopApplicationDB.TArea;
import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TDoor;
import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TNotificationMethods;
import entity.desktopApplicationDB.TNotificationSettings;

import exception.DuplicateControllerException;
import exception.NotEnoughPermissionsException;
import exception.VirtualPortDuplicateException;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.mail.MessagingException;

import licensing.CipherGenerationException;

import org.apache.log4j.Logger;

import rmi.RemoteObserver;
import rmi.RemoteService;

/**
 * Extending UnicastRemoteObject exports each new instance in its constructor. That is why
 * construction can throw RemoteException, and why the object can be given to addObserver as a
 * callback target.
 */
public class RmiConnection extends UnicastRemoteObject implements RemoteObserver {

	/**
	 * Stays null if the first export failed, so the next call to getInstance tries again.
	 */
	private static RmiConnection instance;
	private static final Logger logger = Logger.getLogger(RmiConnection.class);
	
	/**
	 * The superclass constructor exports the object before initRmi runs. Lookup failures inside
	 * initRmi are only logged, so a constructed instance may still have no service.
	 */
	private RmiConnection() throws RemoteException {
		initRmi();
	}

	/**
	 * Creates the instance on first use. If exporting throws RemoteException, the error is logged
	 * and null is returned while instance is still unset.
	 */
	public static RmiConnection getInstance() {
		if (instance == null)
			try {
				instance = new RmiConnection();
			} catch (RemoteException e) {
				logger.error("", e);
			}			
		return instance;
	}
	
	/**
	 * Shared by every instance, and null until a lookup succeeds. initRmi does nothing while it is
	 * set, so reconnect must clear it first.
	 */
	private static RemoteService service = null;	
	private static final String SERVICE_NAME = "srv";
	private static String host;
	private static int port;

	private void initRmi() {		
		if (service != null)
			return;
		
		// The registry is always looked up on the loopback address, so the service process must
		// run on the same machine.
		String host = "127.0.0.1";
		// This is the standard RMI registry port, 1099.
		port = Registry.REGISTRY_PORT;
		// Registry.lookup takes a plain name, so the key is the whole rmi URL string built from
		// host, port and SERVICE_NAME, not just the service name. The server must have bound under
		// exactly that text.
		String bindingName = "rmi://" + host + ":" + port + "/" + SERVICE_NAME;			
		Registry registry = null;
		try {
			// getRegistry only builds a local stub without contacting anything. list() makes a
			// real remote call, so an unreachable registry fails here with RemoteException.
			registry = LocateRegistry.getRegistry(host, port);
			registry.list();
			try {
				service = (RemoteService)registry.lookup(bindingName);
				// Registers this exported object with the server, so that server-side
				// notifications come back through update.
				service.addObserver(this);
			} catch (NotBoundException e) { 
				System.out.println("Server error. Make sure your 1099 port is free.");
				logger.error("", e); }
		} catch (RemoteException e) {
			System.out.println("Server error. Make sure your 1099 port is free.");
			logger.error("", e);
		}			
	}
	
	/**
	 * Drops the cached stub and builds and exports a new instance, which does a fresh lookup and
	 * observer registration. If construction throws, instance keeps its previous value and that
	 * value is returned.
	 */
	public static RmiConnection reconnect() {
		service = null;
		try {
			instance = new RmiConnection();
		} catch (RemoteException e) {
			logger.error("", e);
		}	
		return instance;
	}

	/**
	 * DuplicateControllerException and VirtualPortDuplicateException from the server arrive here
	 * unchanged; AddControllerWindow turns them into warnings.
	 */
	public void addController(ControllerInfo c) throws RemoteException, DuplicateControllerException, VirtualPortDuplicateException {
		service.addController(c);
	}
	
	public Vector<ControllerInfo> getAllControllersFromCoreWithNames() throws Exception {
		return service.getAllControllersFromCoreWithNames();
	}

	public void removeController(int id) throws Exception {
		service.removeController(id);
	}	

	public void editController(ControllerInfo c) throws DuplicateControllerException, RemoteException, VirtualPortDuplicateException {
		service.editController(c);
	}	
			
	/**
	 * Only String.hashCode of the password is sent. auth, getUserRole, addUser and setUserPassword
	 * all hash the same way, so stored and checked values match, and two passwords with equal hash
	 * codes cannot be told apart by the server.
	 */
	public boolean auth(String login, String password) throws Exception {		

		return service.isAuth(login, password.hashCode());
	}
	
	/**
	 * Logs the call, then sends the same password hash that auth sends.
	 */
	public Role getUserRole(String login, String password) throws Exception {
            logger.info("getUserRole => start");
		return service.getUserRole(login, password.hashCode());
	}
		
	public boolean userExists(String login) throws RemoteException {
		return service.userExists(login);
	}
	
	public void addUser(String login, String password, int roleId, Locale locale) throws  RemoteException  {
		service.addUser(login, password.hashCode(), roleId, locale);
	}		
	
	public void removeUser(String login) throws Exception {	
		service.removeUser(login);		
	}	
		
	public Vector<String> getAllUser() throws Exception {
		return service.getAllUsers();
	}
	
	public void setLang(String usr, Locale locale) throws RemoteException {						 
		service.setLocale(usr, locale);
	}		
	
	public Locale getLocale(String usr) throws RemoteException {						 
		return service.getLocale(usr);
	}
	
	public void stop(String stop) throws RemoteException {
		service.stop(stop);
	}
	
	public void setUserPassword(String login, String password) throws RemoteException {
		service.setUserPassword(login, password.hashCode());
	}

	public List<DesktopApplicationDB> getDesktopApplicationDatabases() throws RemoteException {
		return service.getDesktopApplicationDatabases();
	}

	public void updateDesktopApplicationDBInfo(DesktopApplicationDB dbInfo) throws RemoteException, SQLException, NotEnoughPermissionsException {
		service.updateDesktopApplicationDBInfo(dbInfo);
	}
	
	public List<TDoor> getDoors() throws RemoteException {
		return service.getDoors();
	}

	public void saveSelectedDoors(Set<TDoor> doors) throws RemoteException {
		service.saveSelectedDoors(doors);
	}

	public void saveEmployee(TEmployee employee) throws RemoteException {
		service.saveEmployee(employee);		
	}

	public TEmployee getEmployeeInfo(Long id) throws RemoteException {
		return service.getEmployeeInfo(id);		
	}

	public List<TEmployee> getAllEmployees() throws RemoteException {
		return service.getAllEmployees();
	}

	public List<TNotificationMethods> getNotificationMethods() throws RemoteException {		
		return service.getNotificationMethods();
	}
	
	public List<TNotificationSettings> getEmployeeNotificationSettings(long employeeId) throws RemoteException {		
		return service.getEmployeeNotificationSettings(employeeId);
	}

	public void saveNotificationSettings(List<TNotificationSettings> notificationSettings) throws RemoteException {
		service.saveNotificationSettings(notificationSettings);		
	}

	public NotificationBroadcastParameters getNotificationBroadcastParameters() throws RemoteException {		
		return service.getNotificationBroadcastParameters();
	}

	public void updateNotificationBroadcastParameters(NotificationBroadcastParameters parameters) throws RemoteException {		
		service.updateNotificationBroadcastParameters(parameters);
	}

	public List<SQLServerAuthenticationMethod> getSQLServerAuthenticationMethods() throws RemoteException {		
		return service.getSQLServerAuthenticationMethods();
	}

	public List<TDeptA> getDepartments() throws RemoteException {
		return service.getDepartments();
	}

	public boolean entityManagerFactoryCreated() throws RemoteException {		
		return service.entityManagerFactoryCreated();
	}
	
	public List<TEmployee> getEmployeesWithoutDepartment() throws RemoteException {		
		return service.getEmployeesWithoutDepartment();
	}

	public List<TArea> getAllAreas() throws RemoteException {		
		return service.getAllAreas();
	}
	
	public void closeFireAlarmInArea(Long areaId) throws RemoteException {
		service.closeFireAlarmInArea(areaId);
	}

	public List<TEmployee> getEmployeesWithDepartments() throws RemoteException {
		return service.getEmployeesWithDepartments();
	}

	@Override
	public void update(Object observable, Object arg) throws RemoteException {
		RmiEventBroadcaster.broadcast(arg);		
	}

	public List<Role> getAllRoles() throws RemoteException {
		return service.getAllRoles();
	}

	public void setUserRole(String userLogin, Role role) throws RemoteException {
		service.setUserRole(userLogin, role);
	}

	public void testConnection(DesktopApplicationDB db) throws Exception {
		service.testConnection(db);		
	}

	public void sendTestEmail(NotificationBroadcastParameters parameters, String email, String subject, String message) throws RemoteException, MessagingException {
		service.sendTestEmail(parameters, email, subject, message);		
	}

	public SMSStatusCode sendTestSms(NotificationBroadcastParameters parameters, String phoneNumber, String message) throws RemoteException {		
		return service.sendTestSms(parameters, phoneNumber, message);
	}

	public EventNotificationParameters getEventTypeParametersById(int id) 
			throws RemoteException, SQLException {		
		return service.getEventTypeParametersById(id);
	}

	public List<EventNotificationParameters> getAllEventTypeParameters() throws RemoteException, SQLException {		
		return service.getAllEventTypeParameters();
	}	
	
	/**
	 * Single-item overload; the list overload further down sends a whole batch in one remote call.
	 */
	public void updateEventNotificationParameters(
			EventNotificationParameters parameters) throws RemoteException, SQLException {
		service.updateEventNotificationParameters(parameters);		
	}

	public void changeControllerName(ControllerInfo controller, String controllerName) throws RemoteException, SQLException {
		service.changeControllerName(controller, controllerName);
	}

	/**
	 * AddControllerWindow calls this to prefill its virtual port field.
	 */
	public int getNextFreeVirtualPort() throws RemoteException, SQLException {		
		return service.getNextFreeVirtualPort();
	}

	public boolean controllerExistsInDesktopApplicationDB(int virtualPort) throws RemoteException {		
		return service.controllerExistsInDesktopApplicationDB(virtualPort);
	}

	public void updateEventNotificationParameters(List<EventNotificationParameters> parameters) throws RemoteException, SQLException {
		service.updateEventNotificationParameters(parameters);	
	}
	
	public String getServerId() throws RemoteException, CipherGenerationException {
		return service.getServerId();
	}

	public boolean enterLicenseKey(String licenseKey) throws RemoteException {
		return service.enterLicenseKey(licenseKey);		
	}

	public boolean isLicenseValid() throws RemoteException {
		return service.isLicenseValid();
		
	}

	public String getUuidFromLicenseKey() throws RemoteException {
		return service.getUuidFromLicenseKey();
	}

	public boolean mustInitializeFireAlarmInAllAreaControllers() throws RemoteException {
		return service.mustInitializeFireAlarmInAllAreaControllers();
	}

	public void setMustInitializeFireAlarmInAllAreaControllers(boolean value)
			throws RemoteException, SQLException {
		service.setMustInitializeFireAlarmInAllAreaControllers(value);		
	}
}
