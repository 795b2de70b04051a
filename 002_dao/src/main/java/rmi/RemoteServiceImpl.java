/*
 * Exposes the server over Java RMI on the loopback interface, so local clients can manage
 * controllers, configurator users, roles, locales, notification settings, database selection and
 * licensing. start() runs main() on its own thread. main() installs a loopback-only socket
 * factory, creates a registry on the port, exports this object on the same port and binds it, then
 * sleeps forever. Events come in from the RmiEventTransmitter singleton, which this object
 * observes from the constructor on. update() rebroadcasts each event to WrappedObserver adapters,
 * each wrapping a client callback. Many configurator calls open a new ConnectH2 per request, log
 * any failure and throw a bare RemoteException.
 */
package rmi;

import dataType.ControllerInfo;
import dataType.SMSStatusCode;

import database.configuratorDB.ConnectH2;
import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;
import entity.configuratorDB.EventNotificationParameters;
import entity.configuratorDB.NotificationBroadcastParameters;
import entity.configuratorDB.Role;
import entity.configuratorDB.SQLServerAuthenticationMethod;
import entity.desktopApplicationDB.TArea;
import entity.desktopApplicationDB.TControl;
import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TDoor;
import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TNotificationMethods;
import entity.desktopApplicationDB.TNotificationSettings;

import exception.DuplicateControllerException;
import exception.NotEnoughPermissionsException;
import exception.VirtualPortDuplicateException;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.mail.MessagingException;

import licensing.CipherGenerationException;
import licensing.LicenseKeyValidator;
import licensing.LicensingUtils;
import licensing.ServerIdGenerator;

import org.apache.log4j.Logger;

import pserver.ServerControllers;

import senders.EmailSender;
import senders.SMSSender;

import server.Starter;

import service.AreaService;
import service.ControllerService;
import service.DepartmentService;
import service.DoorService;
import service.EmployeeService;
import service.NotificationMethodService;
import service.NotificationService;
import service.NotificationSettingsService;

/**
 * Extends Observable only to fan events out to remote clients; the Observer side receives them
 * from RmiEventTransmitter.
 */
public class RemoteServiceImpl extends Observable implements RemoteService, Observer{
	private static final Logger logger = Logger.getLogger(RemoteServiceImpl.class);
    /**
     * The same port number serves both the RMI registry and the exported service object.
     */
    public int port;
    /**
     * Last segment of the binding name built in main(); clients must look up the full string, not
     * just this name.
     */
    private static final String SERVICE_NAME = "srv"; 
    private Registry registry = null;
    /**
     * Holds the live controllers; controller add, edit and remove, the fire-alarm calls and the
     * fire-alarm initialisation flag all go through it.
     */
    private ServerControllers core = null;
    private DoorService doorService;
    private EmployeeService employeeService;
    private NotificationMethodService notificationMethodService;
    private NotificationSettingsService notificationSettingsService;
    private DepartmentService departmentService;
    private AreaService areaService;
    private ControllerService controllerService;
    private RmiEventTransmitter rmiEventTransmitter;

    
    /**
     * The services are shared singletons, not owned here. Observer registration happens in the
     * constructor, so events are relayed to client observers even before main() has bound the
     * service.
     */
    public RemoteServiceImpl(int serverPort, ServerControllers c){
    	this.core = c;
        this.port = serverPort;
        this.doorService = DoorService.INSTANCE;
        this.employeeService = EmployeeService.INSTANCE;
        this.notificationMethodService = NotificationMethodService.INSTANCE;
        this.notificationSettingsService = NotificationSettingsService.INSTANCE;
        this.departmentService = DepartmentService.INSTANCE;
        this.areaService = AreaService.INSTANCE;
        this.controllerService = ControllerService.INSTANCE;
        this.rmiEventTransmitter = RmiEventTransmitter.getInstance();
        this.rmiEventTransmitter.addObserver(this);
    }
    
    /**
     * Blocks forever once bound, which is why start() calls it on a separate thread instead of the
     * caller's.
     */
    public void main() {
      // Must run before createRegistry so that the registry's own server socket is already made by
      // the loopback-only factory.
      forceRmiToRunOnLocalhost();
    
      String host = "127.0.0.1";
      // ---------- Create Registry ----------
      try {
          // If the registry cannot be created, the method returns early and the object is never
          // exported, so no client can reach it.
          registry = LocateRegistry.createRegistry(port);
          registry.list();
      } catch (RemoteException e) {
          logger.error("Port "+port+" already in use", e);
          return;
      }
      
      // ---------- Bind to URL ----------
      String bindingName = "rmi://" + host + ":" + port + "/" + SERVICE_NAME;
      logger.info(bindingName);
      try {
          // Exports on the registry's port number rather than an anonymous port, so a single known
          // port is reached by clients.
          RemoteService stub = (RemoteService) UnicastRemoteObject.exportObject(this, port);
          try {
              // An existing binding is not replaced; the error is only logged and the earlier stub
              // stays bound.
              registry.bind(bindingName, stub);
          } catch (AlreadyBoundException e) {
              logger.error("", e);
          }
      } catch (RemoteException e) {
          logger.error("", e);
      }

      // ---------- Sleep forever (well, for a long time) ----------
      while (true) {
          try {
              Thread.sleep(Integer.MAX_VALUE);
          } catch (InterruptedException e) {
              logger.error("", e);
          }
      }
    }
    
    private void forceRmiToRunOnLocalhost() {
    	//---------- Set java.rmi.server.hostname property to localhost ----------
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        //---------- Listen on 127.0.0.1 only, so that the registry and the service (stop included) are reached from this machine alone ----------
        try {
            // RMISocketFactory.setSocketFactory may be called only once per JVM and throws if a
            // factory is already set, so an existing factory is kept.
            if (RMISocketFactory.getSocketFactory() == null) {
                RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        // Client-side sockets are created unchanged; only listening sockets are
                        // restricted.
                        return new Socket(host, port);
                    }

                    @Override
                    public ServerSocket createServerSocket(int port) throws IOException {
                        return new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
                    }
                });
            }
        } catch (IOException e) {
            logger.error("", e);
        }
	}

    /**
     * Returns immediately; the registry may not yet exist when this method returns.
     */
    public  void start(){
      Thread t = new Thread(new Runnable(){
    	  public void run(){
    		  main();
    	  }    	  
      }, "RMI Service Thread");
      t.start();
    }
    
	@Override
	public void addController(ControllerInfo c) throws RemoteException, DuplicateControllerException, VirtualPortDuplicateException {
		// Duplicate-controller and virtual-port exceptions reach the client unchanged; an
		// SQLException becomes a RemoteException with no message or cause.
		try {
			core.addNewController(c);
		} catch (SQLException e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public Vector<ControllerInfo> getAllControllersFromCoreWithNames() throws RemoteException {
		Vector<ControllerInfo> controllersFromCore = core.getAllControllersFromCore();
		// Fills in controller names from the desktop application database; the vector returned by
		// the service replaces the core's one.
		controllersFromCore = controllerService.setNamesToCoreControllers(controllersFromCore);
		return controllersFromCore;
	}
	
	@Override
	public Vector<ControllerInfo> getAllControllersFromCore() throws RemoteException {
		Vector<ControllerInfo> controllersFromCore = core.getAllControllersFromCore();
		return controllersFromCore;
	}

	@Override
	public void removeController(int id) throws RemoteException {
		try {
			// Same error mapping as addController: SQL failures surface only as a bare
			// RemoteException.
			core.removeController(id);
		} catch (SQLException e) {
			logger.error("", e);
			throw new RemoteException();
		}
		
	}

	@Override
	public void editController(ControllerInfo c) throws RemoteException, DuplicateControllerException, VirtualPortDuplicateException {
		try {
			core.editController(c);
		} catch (SQLException e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public void addUser(String login, int password, int roleId, Locale locale) throws RemoteException {
		try {
			// A new ConnectH2 is created per call; any exception, including bad input, reaches the
			// client as an empty RemoteException.
			ConnectH2 db = new ConnectH2();
			db.addUser(login, password, roleId, locale);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public boolean userExists(String login) throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
            return db.userExists(login);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}        
	}

	@Override
	public Vector<String> getAllUsers() throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			Vector<String> v = db.getAllUsers();			
			return v;
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
	   }
	}

	@Override
	public void removeUser(String login) throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			db.removeUser(login);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public boolean isAuth(String login, int password) throws RemoteException {
		// False is returned only when authUser reports a mismatch; a database error is thrown,
		// never reported as false.
		boolean isAuth = false;
		try {
			ConnectH2 db = new ConnectH2();
			isAuth = db.authUser(login, password);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
		return isAuth;		
	}

	@Override
	public Role getUserRole(String login, int password) throws RemoteException {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			Role role = db.getUserRole(login, password);
			return role;
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public void setLocale(String u_login, Locale locale) throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			db.setLocale(u_login, locale);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		};
	}

	@Override
	public Locale getLocale(String usr) throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			Locale locale = db.getLocale(usr);
			return locale;
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public void stop(String stop) throws RemoteException {
		// Only the exact string "stop" triggers shutdown; any other value, including null, is
		// ignored without an error.
		if ("stop".equals(stop)){
			try {
				// Queued e-mails and SMS are sent before the server exits.
				NotificationService.INSTANCE.shutdown();
			} catch (InterruptedException e) {
				logger.error("", e);
			}
			// Runs even if waiting for the notification queue was interrupted, ending the whole
			// JVM.
			System.exit(0);
		}		
	}

	@Override
	public void setUserPassword(String login, int password) throws RemoteException {		
		try {
			ConnectH2 db = new ConnectH2();
			db.setUserPassword(login, password);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		};
	}

	@Override
	public List<DesktopApplicationDB> getDesktopApplicationDatabases() throws RemoteException {		
		ConnectH2 db = null;
		try {
			db = new ConnectH2();			
			List<DesktopApplicationDB> result = db.getDesktopApplicationDatabases();
			return result;
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public void updateDesktopApplicationDBInfo(DesktopApplicationDB dbInfo) throws RemoteException, SQLException, NotEnoughPermissionsException {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			db.updateDesktopApplicationDBInfo(dbInfo);
			// The connection is switched only after the stored info is updated, so changeDatabase
			// reads the newly saved selection.
			changeDatabase();
		} catch (SQLException | NotEnoughPermissionsException e) {
			logger.error("", e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new RemoteException(e.getMessage());
		}		
	}
	
	private DesktopApplicationDB getSelectedDesktopApplicationDB() throws Exception {
		ConnectH2 db = new ConnectH2();
		DesktopApplicationDB selectedDatabase = db.getSelectedDesktopApplicationDB();
		return selectedDatabase;
	}
	
	/**
	 * If no database is selected, the existing DBConnection is left as it was.
	 */
	private void changeDatabase() throws Exception {
		DesktopApplicationDB selectedDB = getSelectedDesktopApplicationDB();
		if(selectedDB != null) {
			DBConnection.connect(selectedDB);
		}
	}

	@Override
	public List<TDoor> getDoors() throws RemoteException {		
		Vector<ControllerInfo> allControllersFromCore = this.getAllControllersFromCore();
		// Doors are filtered by the controllers the core currently runs, so doors of removed
		// controllers are not returned.
		return  doorService.findByControllerInfo(allControllersFromCore);	
	}
	
	@Override
	public void saveSelectedDoors(Set<TDoor> doors) throws RemoteException {
		doorService.saveSelectedDoors(doors);	
	}
	
	@Override
	public void saveEmployee(TEmployee employee) throws RemoteException {
		employeeService.save(employee);
	}
	
	@Override
	public TEmployee getEmployeeInfo(long id) throws RemoteException {
		return employeeService.find(id);
	}

	@Override
	public List<TEmployee> getAllEmployees() throws RemoteException {
		return employeeService.findAll();
	}

	@Override
	public List<TNotificationMethods> getNotificationMethods() throws RemoteException {
		return notificationMethodService.getNotificationMethods();
	}

	@Override
	public List<TNotificationSettings> getEmployeeNotificationSettings(long employeeId) throws RemoteException {
		return notificationSettingsService.getEmployeeNotificationSettings(employeeId);
	}

	@Override
	public void saveNotificationSettings(List<TNotificationSettings> notificationSettings) 
			throws RemoteException {
		notificationSettingsService.saveNotificationSettings(notificationSettings);
	}

	@Override
	public NotificationBroadcastParameters getNotificationBroadcastParameters() 
			throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			NotificationBroadcastParameters parameters = db.getNotificationBroadcastParameters();
			return parameters;
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}				
	}

	@Override
	public void updateNotificationBroadcastParameters(NotificationBroadcastParameters parameters) 
			throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			db.updateNotificationBroadcastParameters(parameters);
			// The notification service is told to reload only after the new parameters have been
			// stored.
			NotificationService.INSTANCE.updateNotificationParameters();
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}		
	}

	@Override
	public List<SQLServerAuthenticationMethod> getSQLServerAuthenticationMethods() 
			throws RemoteException {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();			
			List<SQLServerAuthenticationMethod> result = db.getSQLServerAuthenticationMethods();
			return result;
		} catch (Exception e) {
			logger.error("", e);
			// The same exception is logged twice before the bare RemoteException is thrown.
			logger.error("", e);
			throw new RemoteException();		
		}
	}
	
	@Override
	public List<TDeptA> getDepartments() throws RemoteException {
		return departmentService.findAll();
	}
	
	@Override
	public boolean entityManagerFactoryCreated() {
		// Lets clients check whether a desktop application database connection exists before
		// calling the entity services.
		return DBConnection.entityManagerFactoryCreated();
	}
	
	@Override
	public List<TEmployee> getEmployeesWithoutDepartment() throws RemoteException {
		// Returns the employees whose department id is zero.
		return employeeService.getEmployeesWithZeroDepartmentId();
	}
	
	@Override
	public List<TArea> getAllAreas() throws RemoteException {
		return areaService.findAll();
	}
	
	@Override
	public void closeFireAlarmInArea(Long areaId) throws RemoteException {
		core.closeFireAlarmInArea(areaId);
	}
	
	@Override
	public List<TEmployee> getEmployeesWithDepartments() throws RemoteException {
		return employeeService.getEmployeesWithDepartments();
	}

	@Override
	public void addObserver(RemoteObserver o) throws RemoteException{
		// Each call adds a new wrapper; since WrappedObserver does not override equals,
		// registering the same client twice gives two notifications per event.
		WrappedObserver mo = new WrappedObserver(o);
		super.addObserver(mo);
	}
	
	/**
	 * Adapts a remote callback to java.util.Observer so the inherited Observable machinery can
	 * drive it.
	 */
	private class WrappedObserver implements Observer, Serializable{
		private static final long serialVersionUID = 1L;
		private RemoteObserver ro = null;		
		
		public WrappedObserver(RemoteObserver ro) {
			this.ro = ro;			
		}
		@Override
		public void update(Observable o, Object arg) {
			try {
				// Sends the Observable's toString() rather than the Observable itself, with the
				// event object passed through unchanged.
				this.ro.update(o.toString(), arg);
			} catch (RemoteException e) {
				logger.error("Remote exception while removing observer: "+this, e);
				// A client whose callback fails is dropped; Observable notifies from a snapshot,
				// so removal during notification does not disturb other observers.
				o.deleteObserver(this);
			}			
		}
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// Without setChanged, notifyObservers would do nothing; each incoming event is forwarded
		// as its argument.
		this.setChanged();
        notifyObservers(arg);
	}
	
	@Override
	public List<Role> getAllRoles() throws RemoteException {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();	
			return db.getAllRoles();
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		}
	}

	@Override
	public void setUserRole(String userLogin, Role role) throws RemoteException {
		try {
			ConnectH2 db = new ConnectH2();
			db.setUserRole(userLogin, role);
		} catch (Exception e) {
			logger.error("", e);
			throw new RemoteException();
		};
		
	}

	@Override
	public void testConnection(DesktopApplicationDB db) throws Exception {
		// Any failure, including driver or connection errors, propagates to the client unwrapped.
		DBConnection.testConnection(db);
	}

	@Override
	public void sendTestEmail(NotificationBroadcastParameters parameters, String email, String subject,
			String message) throws RemoteException, MessagingException {
		// Uses the given parameters directly, so settings can be tried before they are saved.
		EmailSender.sendTestEmail(parameters, email, subject, message);
	}

	@Override
	public SMSStatusCode sendTestSms(NotificationBroadcastParameters parameters, String phoneNumber,
			String message) throws RemoteException {
		// Uses the given parameters directly; the status code is returned to the client instead of
		// being thrown.
		return SMSSender.sendTestSms(parameters, phoneNumber, message);
	}

	@Override
	public EventNotificationParameters getEventTypeParametersById(int id) throws RemoteException, SQLException {
		// Unlike the user methods, SQLException here reaches the client directly rather than
		// becoming a RemoteException.
		ConnectH2 db = new ConnectH2();
		return db.getEventTypeParametersById(id);
	}

	@Override
	public List<EventNotificationParameters> getAllEventTypeParameters() throws RemoteException, SQLException {
		ConnectH2 db = new ConnectH2();
		return db.getAllEventTypeParameters();
	}

	@Override
	public void updateEventNotificationParameters(EventNotificationParameters parameters) throws RemoteException, SQLException {
		ConnectH2 db = new ConnectH2();
		db.updateEventNotificationParameters(parameters);
	}

	@Override
	public void changeControllerName(ControllerInfo controllerInfo, String newName) throws RemoteException, SQLException {
		// Looks the controller up by virtual port only; if none is found, the rename is silently
		// skipped.
		TControl controller = controllerService.findByServerIpAndVirtualPort(controllerInfo.portVirtual);
		if(controller != null) {
			controller.setName(newName);
			controllerService.save(controller);		
		}
	}
	
	@Override
	public int getNextFreeVirtualPort() throws RemoteException, SQLException {
		ConnectH2 db = new ConnectH2();
		return db.getNextFreeVirtualPort();
	}
	
	@Override
	public boolean controllerExistsInDesktopApplicationDB(int virtualPort) throws RemoteException {
		// Returns false without querying when there is no desktop application database connection.
		if(!entityManagerFactoryCreated()) return false;
		TControl controller = controllerService.findByServerIpAndVirtualPort(virtualPort);
		return controller != null;
	}

	@Override
	public void updateEventNotificationParameters(List<EventNotificationParameters> parameters) 
			throws RemoteException, SQLException {
		// Each parameter is saved separately with its own ConnectH2; if one fails, those before it
		// stay updated and the rest are skipped.
		for(EventNotificationParameters parameter : parameters) {
			updateEventNotificationParameters(parameter);
		}
	}
	
	@Override
	public String getServerId() throws RemoteException, CipherGenerationException {
		return new ServerIdGenerator().generateServerId();
	}

	@Override
	public boolean enterLicenseKey(String licenseKey) throws RemoteException {
		try {
			LicenseKeyValidator licenseKeyValidator = new LicenseKeyValidator();
			// The key is stored and the global flag is set only for a valid key; an invalid key or
			// any exception gives false, with the flag untouched.
			if (licenseKeyValidator.licenseIsValid(licenseKey)) {
				LicensingUtils.setLicenseKey(licenseKey);
				Starter.licenseValidated = true;
				return true;
			}
			logger.error("License is not valid");			
	    } catch (Exception e) {
			logger.error("", e);
		}
		return false;
	}
	
	@Override
	public boolean isLicenseValid() throws RemoteException {
		// Reads the process-wide flag set here or elsewhere in the server; it is not rechecked
		// against the stored key.
		return Starter.licenseValidated;
	}
	
	@Override
	public String getUuidFromLicenseKey() throws RemoteException {
		return LicensingUtils.getUuidFromLicenseKey();
	}

	@Override
	public boolean mustInitializeFireAlarmInAllAreaControllers() throws RemoteException {
		return core.mustInitializeFireAlarmInAllAreaControllers;
	}

	@Override
	public void setMustInitializeFireAlarmInAllAreaControllers(boolean value) throws RemoteException, SQLException {
		// The in-memory flag is set before the H2 update, so if persisting throws, the running
		// server keeps the new value until restart.
		core.mustInitializeFireAlarmInAllAreaControllers = value;
		ConnectH2 db = new ConnectH2();
		db.updateMustInitializeFireAlarmInAllAreaControllers(value);
	}
}
