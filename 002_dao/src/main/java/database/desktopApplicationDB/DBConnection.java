package database.desktopApplicationDB;

import database.DBUtil;

import databaseEnums.AvailableDatabases;

import entity.configuratorDB.DesktopApplicationDB;

import exception.NotEnoughPermissionsException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;
import rmi.events.ControllersRefreshEvent;

/**
 * Holds the one process-wide EntityManagerFactory and the settings it was last built from. All
 * state is static, so every caller shares one connection target.
 */
public class DBConnection {
	private static volatile EntityManagerFactory entityManagerFactory = null;
	
	private static final Logger logger = Logger.getLogger(DBConnection.class);
	private static final String SQL_SERVER_DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static DesktopApplicationDB currentDb = null;
	// The thread that checks the connection of the current factory; null when there is none.
	private static volatile Thread connectionCheckThread = null;
	
	
	/**
	 * Initiates EntityManagerFactory (opens connection to the database)
	 * with the specified settings. Closes the old one if it exists.
	 * 
	 * @throws SQLException - if connection failed
	 * @throws NotEnoughPermissionsException - if database settings are correct, but current user has not enough permissions to connect to the database
	 * @throws Exception
	 */
	public static void connect(DesktopApplicationDB database) 
			throws SQLException, NotEnoughPermissionsException, Exception  {
		
		// constructTool throws IllegalArgumentException for any RDBMS other than MS Access or SQL
		// Server. That happens before any schema change and before the current factory is touched.
		DatabaseUpdatingTool util = DatabaseUpdatingTool.constructTool(database);
		
		try {
			AvailableDatabases selectedDatabase = AvailableDatabases.getByName(database.getRdbmsName());
			// The schema update runs before the old factory is closed. A non-SQL exception here
			// leaves the old factory and currentDb unchanged.
			util.updateDatabase();
			
			if ( selectedDatabase == AvailableDatabases.MS_ACCESS ) {
				connectToMSAccessFile(database);
			} else if ( selectedDatabase == AvailableDatabases.MS_SQL_SERVER ) {
				connectToMSSQLServer(database);
			}

			// This is set only after the factory was built. The liveness thread tests this value,
			// not the factory.
			currentDb = database;
		} catch (SQLException e) {
			// An SQLException is reported as a permissions problem only if a fresh test connection
			// still succeeds. Otherwise the original exception is rethrown unchanged.
			if ( userCanConnectToTheDatabase(database) ) {
				throw new NotEnoughPermissionsException(e.getMessage());
			}
			throw e;
		}
		
		
		
		// Reached only on success, because both failure paths throw.
		RmiEventTransmitter transmitter = RmiEventTransmitter.getInstance();
		transmitter.addEvent(new ControllersRefreshEvent());
	}
	
	
	/**
	 * Tries to connect to the database using selected connection settings.
	 * After successful connection closes the connection.
	 * 
	 * @return true if the test connection succeeded, otherwise false
	 */
	private static boolean userCanConnectToTheDatabase(DesktopApplicationDB database) {
		try {
			// Any exception counts as "cannot connect", including NotImplementedException for MS
			// Access. So MS Access failures always rethrow the original SQLException.
			testConnection(database);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Tries to connect to the database using selected connection settings.
	 * After successful connection closes the connection.
	 * 
	 * @throws Exception - if the connection failed or the database type is unknown.
	 */
	public static void testConnection(DesktopApplicationDB database) throws Exception  {
		AvailableDatabases selectedDatabase = AvailableDatabases.getByName(database.getRdbmsName());
		
		if ( selectedDatabase == AvailableDatabases.MS_ACCESS ) {
			testMSAccessConnection(database);
		} else if ( selectedDatabase == AvailableDatabases.MS_SQL_SERVER ) {
			testSQLServerConnection(database);
		} else {
			throw new Exception("Unknown database type");
		}
	}
	

	private static void testMSAccessConnection(DesktopApplicationDB database) {
		throw new NotImplementedException("Working with MS Access is not yet implemented");
	}
	

	private static void testSQLServerConnection(DesktopApplicationDB database) throws ClassNotFoundException, SQLException {
		Class.forName(SQL_SERVER_DRIVER_NAME);
		
		Connection connection = null;
		
		try {
			connection = getTestConnection(database);
			// The timeout is in seconds.
			boolean connectionValid = connection.isValid(5);  // 5 sec timeout is specified
			
			if ( !connectionValid ) {
				throw new SQLException("Connection is not valid");
			}
		} finally {
			// Runs even when validation throws, so the test connection never outlives this call.
			DBUtil.close(connection);
		}
	}
	
	
	private static Connection getTestConnection(DesktopApplicationDB database) throws SQLException {
		String url = constructSQLServerConnectionString(database);
		// Method 1 carries integratedSecurity=true in the URL, so no credentials are passed. Every
		// other id passes user name and password.
		if (database.getSqlServerAuthenticationMethodId() == 1) {
			return DriverManager.getConnection(url);
		} else {
			return DriverManager.getConnection(url, database.getDbUserName(), database.getDbUserPassword());
		}
	}
	
	
	/**
	 * Checks current version of DB scheme and updates if it is old.
	 * These changes can be required equally for MS ACCESS or MS SQL Server databases.
	 */
	public static void updateDatabase(DesktopApplicationDB database) {
			
		DatabaseUpdatingTool util = DatabaseUpdatingTool.constructTool(database);
		try {
			util.updateDatabase();
		} catch (Exception e) {
			// Failures are only logged here, unlike connect(), which rethrows them.
			logger.error("", e);
		}
		
	}


	/**
	 * Initiates EntityManagerFactory Bean for MS SQL server database.
	 * After this operation all Entity Manager objects will work with the new database.
	 * Also starts a thread that checks the connection every 5 seconds and
	 * sends connect or disconnect events.
	 * 
	 * @throws Exception
	 */
	private static void connectToMSSQLServer(final DesktopApplicationDB database) throws Exception {
		logger.info("Connect to MSSQL server start");
		
		// close current EMF to change connection settings
		closeCurrentEntityManagerFactory();
		
		Map<String, String> properties = constructJPAProperties(database);
		// If creation throws, the field stays null, as closeCurrentEntityManagerFactory left it.
		entityManagerFactory = Persistence.createEntityManagerFactory("ms_sql_persistence_unit", properties);
		logger.info("Connection successful");
		
		// Every successful SQL Server connect starts such a thread. It tests currentDb every 5 s
		// and broadcasts connect or disconnect until the factory is closed for another connect.
		connectionCheckThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						// An interrupt is only logged and the loop continues, so interrupting does
						// not stop the thread.
						logger.error("", e);
					}
					if (Thread.currentThread() != connectionCheckThread) {
						return;
					}
					boolean connectionIsAlive = connectionToExistingDatabaseIsAlive();
					if ( connectionIsAlive ) {
						RmiEventTransmitter.getInstance().sendDBConnectEvent();
					} else {
						RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
					}
				}
			}
		});
		connectionCheckThread.start();
	}


	private static Map<String, String> constructJPAProperties(DesktopApplicationDB database) {
		String connectionString = constructSQLServerConnectionString(database);

		// only properties we need to add or change
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("hibernate.connection.driver_class", SQL_SERVER_DRIVER_NAME);

		properties.put("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
		properties.put("hibernate.show_sql", "false");
		properties.put("hibernate.connection.autocommit", "true");
		properties.put("hibernate.connection.url", connectionString);

		// if authentication method 2 is used - the credentials should be added
		if ( database.getSqlServerAuthenticationMethodId() == 2 ) { // if auth method: 2
			// Method 1 relies on integratedSecurity in the URL instead; other ids add neither.
			properties.put("hibernate.connection.username", database.getDbUserName());
			properties.put("hibernate.connection.password", database.getDbUserPassword());
		}

		// c3p0 properties for correction of idle connections
		properties.put("hibernate.c3p0.min_size","2");
		properties.put("hibernate.c3p0.max_size","10");
		properties.put("hibernate.c3p0.timeout","300");                // timout : 5 min
		properties.put("hibernate.c3p0.max_statements","50");
		// c3p0 values are in seconds: idle connections are tested every 3000 s (50 min).
		properties.put("hibernate.c3p0.idle_test_period","3000");
		return properties;
	}


	/**
	 * Initiates EntityManagerFactory Bean for MS access database.
	 * After this operation all Entity Manager objects will work with the new database.
	 */
	private static void connectToMSAccessFile(DesktopApplicationDB database) {
		logger.info("Connect to MS Access start");
		
		// close current EMF to change connection settings
		closeCurrentEntityManagerFactory();

		String accessFilePath = database.getAccessDBFilePath();

		// network paths (\\server\...) keep a double leading slash
		if (accessFilePath.startsWith("\\\\")) {
			// "\\srv\share\db.mdb" becomes "////srv/share/db.mdb", keeping the network prefix.
			accessFilePath = "//" + FilenameUtils.separatorsToUnix(accessFilePath);
		} else {
			accessFilePath = "/" + FilenameUtils.separatorsToUnix(accessFilePath);
		}

		String connection = "jdbc:ucanaccess://" + accessFilePath;

		logger.info("Connection string: ");
		logger.info(connection);


		Map<String,String> addedOrOverridenProperties = new HashMap<String,String>();
		// Same persistence unit as SQL Server, but no c3p0 settings and no liveness thread.
		addedOrOverridenProperties.put("hibernate.connection.driver_class","net.ucanaccess.jdbc.UcanaccessDriver");
		addedOrOverridenProperties.put("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
		addedOrOverridenProperties.put("hibernate.show_sql", "false");
		addedOrOverridenProperties.put("hibernate.connection.autocommit", "true");
		addedOrOverridenProperties.put("hibernate.connection.url", connection);
		logger.info("Trying to create EMF");

		// Create the EntityManagerFactory with your updated properties
		entityManagerFactory = Persistence.createEntityManagerFactory("ms_sql_persistence_unit",
																	  addedOrOverridenProperties);
		
		logger.info("Connection successful");
	}
	
	
	private static void updateMSAccessDatabase(DesktopApplicationDB database) {
	}
	
	
	private static void updateSQLServerDatabase(DesktopApplicationDB database) {
	}


	private static void closeCurrentEntityManagerFactory() {
		logger.info("Closing current entity manager factory");
		
		if ( entityManagerFactory != null ) { // there was a connection
			// Close is repeated until the factory reports closed. The field is reset to null, so
			// callers wait for the next factory instead of using the closed one.
			while (entityManagerFactory.isOpen()) {
				entityManagerFactory.close();
			}
			entityManagerFactory = null;
		}
		// The thread that checks the closed factory's connection ends after its current wait.
		connectionCheckThread = null;
		
		logger.info("Entity manager factory closed");
	}


	public static EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}
	
	
	/**
	 * To create EntityManager you should use only this method.
	 * If the EntityManagerFactory is not created yet, it will wait and then
	 * will create the EntityManager itself.
	 * 
	 * @return
	 */
	public static EntityManager createEntityManager() {
		// Blocks the caller with no upper bound, polling every 500 ms. Interrupts are only logged.
		// Only null is checked, not whether the factory is open.
		while (entityManagerFactory == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error("", e);
			}
		}
		
		return entityManagerFactory.createEntityManager();
	}


	public static String constructSQLServerConnectionString(DesktopApplicationDB database) {
		AvailableDatabases selectedDatabase = AvailableDatabases.getByName(database.getRdbmsName());
		if (selectedDatabase != AvailableDatabases.MS_SQL_SERVER) {
			throw new IllegalArgumentException("Must be SQL Server database");
		}

		// connection string for sql dbms is:
		// jdbc:sqlserver://ip[:port];properties


		String connectionString = "jdbc:sqlserver://";
		connectionString += database.getDbServerIp();

		// add port only if it is not default
		if ( database.getDbServerPort() != 0 ) {
			// A port of 0 is left out of the URL, so the driver's default port applies.
			connectionString += ":" + database.getDbServerPort();
		}
		connectionString += ";databaseName=" + database.getDatabaseName() + ";";

		//integrated security
		if ( database.getSqlServerAuthenticationMethodId() == 1 ) { // if auth method: 1
			connectionString += "integratedSecurity=true;";
		}
		return connectionString;
	}
	
	
	/**
	 * This method constructs the connection string for sql server database with credentials (username and password).
	 * If the authentication is windows, the credentials are not used, integrated security is used.
	 */
	public static String constructSQLServerConnectionStringWithCredentials(DesktopApplicationDB database) {
		String result = constructSQLServerConnectionString(database);
		
		if ( database.getSqlServerAuthenticationMethodId() == 2 ) { // if auth method: 2
			// Appended after the ';' that ends the base string.
			result += "username=" + database.getDbUserName() + ";password=" + database.getDbUserPassword() + ";";
		}
		return result;
	}
	


	public static boolean entityManagerFactoryCreated() {
		// False again once closeCurrentEntityManagerFactory has run, until a new factory is built.
		return entityManagerFactory != null;
	}
	
	
	/**
	 * Method checks the current database is reachable by opening a test connection.
	 * After success it returns true, otherwise false.
	 * 
	 * @return
	 */
	public static boolean connectionToExistingDatabaseIsAlive() {
		if ( currentDb == null ) {
			// No settings have been connected successfully yet.
			return false;
		}
		try {
			testConnection(currentDb);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
