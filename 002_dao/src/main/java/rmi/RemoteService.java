/*
 * Declares the remote calls through which the web configurator drives the server. They cover
 * controllers, users and roles, the desktop application's databases and entities, notification
 * settings and gateways, licensing, and event callbacks. Because this is a java.rmi.Remote
 * interface, each method declares RemoteException. Each argument or result that is not itself
 * Remote is serialized, so the other side works on a copy, and edits to a returned entity reach
 * the server only through a save or update call. Remote arguments, such as the observer, travel as
 * stubs instead.
 */
package rmi;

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

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.mail.MessagingException;

import licensing.CipherGenerationException;

/**
 * The server's RMI service, bound as "srv" and used by the web configurator.
 */
public interface RemoteService extends Remote {

	/**
	 * Both addController and editController declare DuplicateControllerException and
	 * VirtualPortDuplicateException, so a caller must handle both checked failures in addition to
	 * RemoteException.
	 */
	void addController(ControllerInfo c) throws RemoteException, DuplicateControllerException, VirtualPortDuplicateException;

	Vector<ControllerInfo> getAllControllersFromCoreWithNames() throws RemoteException;

	Vector<ControllerInfo> getAllControllersFromCore() throws RemoteException;

	void removeController(int id) throws RemoteException;

	void editController(ControllerInfo c) throws RemoteException, DuplicateControllerException, VirtualPortDuplicateException;

	/**
	 * The password travels as an int, the same type isAuth, getUserRole and setUserPassword take.
	 * Every caller must therefore produce the same int for a given password, or logins will not
	 * match.
	 */
	void addUser(String login, int password, int roleId, Locale locale) throws RemoteException;

	boolean userExists(String login) throws RemoteException;

	Vector<String> getAllUsers() throws RemoteException;

	void removeUser(String login) throws RemoteException;

	boolean isAuth(String login, int password) throws RemoteException;

	Role getUserRole(String login, int password) throws RemoteException;

	void setLocale(String u_login, Locale locale) throws RemoteException;

	Locale getLocale(String usr) throws RemoteException;

	void stop(String stop) throws RemoteException;

	void setUserPassword(String login, int password) throws RemoteException;

	List<DesktopApplicationDB> getDesktopApplicationDatabases() throws RemoteException;

	void updateDesktopApplicationDBInfo(DesktopApplicationDB dbInfo) throws RemoteException, SQLException, NotEnoughPermissionsException;

	List<TDoor> getDoors() throws RemoteException;

	void saveSelectedDoors(Set<TDoor> doors) throws RemoteException;

	/**
	 * The employee arrives as a serialized copy, so fields left null on it reach the server as
	 * null.
	 */
	void saveEmployee(TEmployee employee) throws RemoteException;

	TEmployee getEmployeeInfo(long id) throws RemoteException;

	List<TEmployee> getAllEmployees() throws RemoteException;

	List<TNotificationMethods> getNotificationMethods() throws RemoteException;

	List<TNotificationSettings> getEmployeeNotificationSettings(long employeeId) throws RemoteException;

	/**
	 * Takes TNotificationSettings directly, because that side owns the link to the employee.
	 */
	void saveNotificationSettings(List<TNotificationSettings> notificationSettings) throws RemoteException;

	NotificationBroadcastParameters getNotificationBroadcastParameters() throws RemoteException;

	void updateNotificationBroadcastParameters(NotificationBroadcastParameters parameters) throws RemoteException;

	List<SQLServerAuthenticationMethod> getSQLServerAuthenticationMethods() throws RemoteException;

	List<TDeptA> getDepartments() throws RemoteException;

	boolean entityManagerFactoryCreated() throws RemoteException;

	List<TEmployee> getEmployeesWithoutDepartment() throws RemoteException;

	List<TArea> getAllAreas() throws RemoteException;

	void closeFireAlarmInArea(Long areaId) throws RemoteException;

	List<TEmployee> getEmployeesWithDepartments() throws RemoteException;

	/**
	 * Registers a web client that receives every event the server publishes.
	 */
	void addObserver(RemoteObserver o) throws RemoteException;

	List<Role> getAllRoles() throws RemoteException;

	void setUserRole(String userLogin, Role role) throws RemoteException;

	/**
	 * Declares plain Exception, so a caller has to catch Exception to handle every way the test
	 * can fail.
	 */
	void testConnection(DesktopApplicationDB db) throws RemoteException, Exception;

	/**
	 * Reports failure by throwing MessagingException, whereas sendTestSms returns an SMSStatusCode
	 * instead of throwing.
	 */
	void sendTestEmail(NotificationBroadcastParameters parameters, String email, String subject, String message)
			throws RemoteException, MessagingException;

	SMSStatusCode sendTestSms(NotificationBroadcastParameters parameters, String phoneNumber, String message)
			throws RemoteException;

	EventNotificationParameters getEventTypeParametersById(int id) throws RemoteException, SQLException;

	List<EventNotificationParameters> getAllEventTypeParameters() throws RemoteException, SQLException;

	/**
	 * Overloaded by the list form below; Java picks the overload at compile time from the
	 * argument's declared type, so a List goes to the batch version.
	 */
	void updateEventNotificationParameters(EventNotificationParameters parameters) throws RemoteException, SQLException;

	void changeControllerName(ControllerInfo controllerInfo, String newName) throws RemoteException, SQLException;

	int getNextFreeVirtualPort() throws RemoteException, SQLException;

	boolean controllerExistsInDesktopApplicationDB(int virtualPort) throws RemoteException;

	void updateEventNotificationParameters(List<EventNotificationParameters> parameters) throws RemoteException, SQLException;

	/**
	 * Can also fail with CipherGenerationException, a checked exception the caller must handle
	 * beside RemoteException.
	 */
	String getServerId() throws RemoteException, CipherGenerationException;

	boolean enterLicenseKey(String licenseKey) throws RemoteException;

	boolean isLicenseValid() throws RemoteException;

	String getUuidFromLicenseKey() throws RemoteException;

	boolean mustInitializeFireAlarmInAllAreaControllers() throws RemoteException;

	/**
	 * Also declares SQLException, which the matching getter does not.
	 */
	void setMustInitializeFireAlarmInAllAreaControllers(boolean value) throws RemoteException, SQLException;
}
