package database.desktopApplicationDB;

import databaseEnums.AvailableDatabases;

import entity.configuratorDB.DesktopApplicationDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base for per-RDBMS schema migrations. Subclasses must set jdbcDriver and dbUrl in their
 * constructor, because tableHasColumn opens connections from them.
 */
public abstract class DatabaseUpdatingTool {
	protected static final Logger logger = Logger.getLogger(DatabaseUpdatingTool.class);

	protected DesktopApplicationDB database;

	protected String jdbcDriver;
	protected String dbUrl;


	protected DatabaseUpdatingTool(DesktopApplicationDB database) {
		this.database = database;
	}


	public static DatabaseUpdatingTool constructTool(DesktopApplicationDB database) {
		AvailableDatabases selectedDatabase = AvailableDatabases.getByName(database.getRdbmsName());

		if ( selectedDatabase == AvailableDatabases.MS_ACCESS ) {
			return new MSAccessUpdatingTool(database);
		} else if ( selectedDatabase == AvailableDatabases.MS_SQL_SERVER ) {
			return new SQLServerUpdatingTool(database);
		} else {
			throw new IllegalArgumentException("Unknown database");
		}
	}


	/**
	 * Each step checks the schema before it runs, so repeated calls leave an updated database
	 * unchanged. TNotificationMethods comes first because TNotificationSettings references it. The
	 * first exception aborts the remaining steps. Earlier steps stay applied, since each uses its
	 * own auto-committed connection.
	 */
	public void updateDatabase() throws Exception {
		if ( !tableExists("TNotificationMethods") ) {
			createNotificationMethodsTable();
		}

		if ( !tableExists("TNotificationSettings") ) {
			createNotificationSettingsTable();
		}

		if ( emailAndSmsFieldsLengthAreNotChanged() ) {
			changeEmailAndSmsFieldsLength();
		}

		// tableHasColumn throws if TEmployee does not exist.
		if ( !TEmployeeTableHasNotificationsEnabledColumn() ) {
			logger.info("Adding notificationEnabled column to TEmployee");
			addNotificationsEnabledColumnToEmployeesTable();
		} else {
			logger.info("Column notificationEnabled in TEmployee exists");
		}

		if ( !TDoorTableHasNotificationsEnabledColumn() ) {
			logger.info("Adding notificationEnabled column to TDoor");
			addNotificationsEnabledColumnToDoorsTable();
		} else {
			logger.info("Column notificationEnabled in TDoor exists");
		}
	}

	/**
	 * Returns true if the table tableName exists in the current database
	 *
	 * @param tableName
	 * @return
	 */
	protected abstract boolean tableExists(String tableName) throws Exception;

	/**
	 * Returns true if TEmployee.Note1 and TEmployee.Note2 don't have the updated length yet
	 * @return
	 * @throws Exception 
	 */
	protected abstract boolean emailAndSmsFieldsLengthAreNotChanged() throws Exception;


	/**
	 * Changes employee Email and SMS fields length to 256 chars
	 * @throws Exception 
	 */
	protected abstract void changeEmailAndSmsFieldsLength() throws Exception;


	/**
	 * If TNotificationMethods doesn't exist, this method creates it using connection string
	 *
	 * @throws Exception
	 */
	protected abstract void createNotificationMethodsTable() throws Exception;

	/**
	 * If table with name TNotificationSettings does not exist, this method creates it with all
	 * foreign keys
	 * @throws Exception
	 */
	protected abstract void createNotificationSettingsTable() throws Exception;

	/**
	 * Creates the notifications enabled column for employee table
	 * @throws Exception
	 */
	protected abstract void addNotificationsEnabledColumnToEmployeesTable() throws Exception;

	/**
	 * Creates the notifications enabled column for door table
	 * @throws Exception
	 */
	protected abstract void addNotificationsEnabledColumnToDoorsTable() throws Exception;



	/**
	 * Throws SQLException when the table is missing. Names come from the metadata of SELECT * and
	 * are compared case-sensitively.
	 */
	protected boolean tableHasColumn(String tableName, String columnName) throws Exception {
		if ( !tableExists(tableName) ) {
			throw new SQLException("Table " + tableName + " does not exist");
		}

		// temporary objects
		Connection conn = null;
		Statement stmt  = null;
		ResultSet rs = null;

		try {
			// DriverManager gets dbUrl alone, so any credentials must already be in the URL.
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// Run static query: get table metadata
			String query = "SELECT * FROM " + tableName;
			rs = stmt.executeQuery(query);

			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			// JDBC column indexes start at 1.
			for (int x = 1; x<= columns; x++) {
				if ( columnName.equals( rsmd.getColumnName(x) ) ) {
					return true;
				}
			}

			// no column was found
			return false;
		} catch(Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			// release JDBC resources if possible
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(SQLException se) {
				logger.error("", se);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException se) {
				logger.error("", se);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch(SQLException se) {
				logger.error("", se);
			}
		}
	}


	protected boolean TEmployeeTableHasNotificationsEnabledColumn() throws Exception {
		return tableHasColumn("TEmployee", "NotificationsEnabled");
	}


	protected boolean TDoorTableHasNotificationsEnabledColumn() throws Exception {
		return tableHasColumn("TDoor", "NotificationsEnabled");
	}
}
