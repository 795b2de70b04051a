package database.desktopApplicationDB;

import database.DBUtil;

import entity.configuratorDB.DesktopApplicationDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * SQL Server migrations. Every method opens and closes its own connection, so each statement
 * commits independently.
 */
public class SQLServerUpdatingTool extends DatabaseUpdatingTool {
	protected static final Logger logger = Logger.getLogger(SQLServerUpdatingTool.class);

	protected SQLServerUpdatingTool(DesktopApplicationDB database) {
		super(database);
		jdbcDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		// Credentials go into the URL because every method here connects with the URL alone. This
		// also throws IllegalArgumentException for non-SQL Server settings.
		dbUrl = DBConnection.constructSQLServerConnectionStringWithCredentials(database);
	}

	/**
	 * Returns true if TEmployee.Note1 and TEmployee.Note2 don't have the updated length yet
	 * @return
	 * @throws Exception 
	 */
	@Override
	protected boolean emailAndSmsFieldsLengthAreNotChanged() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;
		ResultSet rs = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// get metadata of TEmployee table
			String query = "SELECT * FROM [dbo].[TEmployee]";
			rs = stmt.executeQuery(query);

			ResultSetMetaData rsmd = rs.getMetaData();
			// The column is found by position, not name, so the check depends on TEmployee's
			// column order.
			int emailAddressesColumnIndex = 36;

			// if the email field length is 256, field length is updated already
			int columnLength = rsmd.getPrecision(emailAddressesColumnIndex);

			// Any length other than exactly 256, longer ones included, triggers the ALTER.
			if ( columnLength == 256 ) {
				return false;
			} else return true;
		} catch(Exception e) {
			logger.info( e.getMessage() );
			throw e;
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}
	
	
	/**
	 * Changes employee Email and SMS fields length to 256 chars
	 * @throws Exception 
	 */
	@Override
	protected void changeEmailAndSmsFieldsLength() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;
		
		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();
			
			// widen Note1 and Note2 columns of TEmployee table
			String query = "ALTER TABLE [dbo].[TEmployee] ALTER COLUMN Note1 [nvarchar](256) NULL";
			stmt.execute(query);
			query = "ALTER TABLE [dbo].[TEmployee] ALTER COLUMN Note2 [nvarchar](256) NULL";
			stmt.execute(query);
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * Returns true if the table tableName exists in the current database
	 *
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	@Override
	protected boolean tableExists(String tableName) throws Exception {
		// temporary objects
		Connection conn = null;
		PreparedStatement stmt  = null;
		ResultSet rs = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);

			// Run query: look up the table in the schema information
			String query = "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo' AND  TABLE_NAME = ?";
			stmt = conn.prepareStatement(query);
			stmt.setString(1, tableName);
			rs = stmt.executeQuery();

			// Any row counts, and INFORMATION_SCHEMA.TABLES also lists views, so a view with this
			// name counts as existing.
			if ( rs.next() ) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			// Failures are logged at info level and rethrown.
			logger.info( e.getMessage() );
			throw e;
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * If TNotificationMethods doesn't exist, this method creates it using connection string
	 * and fills it with the Email and SMS methods
	 *
	 * @throws Exception
	 */
	@Override
	protected void createNotificationMethodsTable() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// Run static query: creating table
			String query = "CREATE TABLE [dbo].[TNotificationMethods]( " +
					"[NotificationMethodID] [int] IDENTITY(1,1) NOT NULL, " +
					"[Name] [nvarchar](50) NOT NULL, " +
					" CONSTRAINT [PK_NotificationMethods] PRIMARY KEY CLUSTERED " +
					"( [NotificationMethodID] ASC ) WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON) ON [PRIMARY] " +
					") ";
			stmt.execute(query);

			// On the new table IDENTITY(1,1) gives Email ID 1 and SMS ID 2. Swapping the inserts
			// swaps the IDs.
			query = "INSERT INTO [dbo].[TNotificationMethods] (Name) VALUES ('Email');";
			stmt.executeUpdate(query);
			query = "INSERT INTO [dbo].[TNotificationMethods] (Name) VALUES ('SMS');";
			stmt.executeUpdate(query);
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * Creates the notification settings table with needed settings and foreign keys,
	 * after adding the primary key to TEventType
	 * @throws Exception
	 */
	@Override
	protected void createNotificationSettingsTable() throws Exception {
		// The foreign key to TEventType.EventID needs a primary key there first. This commits on
		// its own connection beforehand, and leaves a primary key that TEventType already has.
		addPrimaryKeyConstraintToTeventTypeTable();

		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// Run static query: creating table
			String query = "CREATE TABLE [dbo].[TNotificationSettings](\n" +
					"\t[NotificationSettingID] [int] IDENTITY(1,1) NOT NULL,\n" +
					"\t[EmployeeID] [int] NOT NULL,\n" +
					"\t[NotificationMethodID] [int] NOT NULL,\n" +
					"\t[EventTypeID] [smallint] NOT NULL,\n" +
					"CONSTRAINT [PK_NotificationSettings] PRIMARY KEY CLUSTERED ([NotificationSettingID] ASC),\n" +
					"CONSTRAINT [FK_NotificationSettings_Employee] FOREIGN KEY([EmployeeID])" +
					" REFERENCES [dbo].[TEmployee] ([EmployeeID]),\n" +
					"CONSTRAINT [FK_NotificationSettings_NotificationMethods] FOREIGN KEY([NotificationMethodID])" +
					" REFERENCES [dbo].[TNotificationMethods] ([NotificationMethodID]),\n" +
					"CONSTRAINT [FK_NotificationSettings_TEventType] FOREIGN KEY([EventTypeID])" +
					" REFERENCES [dbo].[TEventType] ([EventID]))";
			stmt.execute(query);
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	private void addPrimaryKeyConstraintToTeventTypeTable() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;
		ResultSet rs = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);

			// an earlier run may have added the primary key already
			rs = conn.getMetaData().getPrimaryKeys(null, "dbo", "TEventType");
			if ( rs.next() ) {
				return;
			}
			stmt = conn.createStatement();

			// Run static query: adding primary key
			String query = "ALTER TABLE [dbo].[TEventType] ADD PRIMARY KEY (EventID)";
			stmt.execute(query);
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * Creates the notifications enabled column for employee table
	 * @throws Exception
	 */
	@Override
	protected void addNotificationsEnabledColumnToEmployeesTable() throws Exception {

		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// Run static query: adding column
			String query = "ALTER TABLE [dbo].[TEmployee] " +
					"ADD [NotificationsEnabled] [bit] NOT NULL " +
					"CONSTRAINT [DF_TEmployee_NotificationsEnabled]  DEFAULT ((0))";
			stmt.executeUpdate(query);
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * Creates the notifications enabled column for door table
	 * @throws Exception
	 */
	@Override
	protected void addNotificationsEnabledColumnToDoorsTable() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			// Run static query: adding column
			String query = "ALTER TABLE [dbo].[TDoor] ADD [NotificationsEnabled] [bit] NOT NULL " +
					"CONSTRAINT [DF_TDoor_NotificationsEnabled]  DEFAULT ((0))";
			// As for TEmployee, the DEFAULT (0) fills the existing rows.
			stmt.executeUpdate(query);
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}
}
