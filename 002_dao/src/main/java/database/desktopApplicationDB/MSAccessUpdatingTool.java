package database.desktopApplicationDB;

import database.DBUtil;

import entity.configuratorDB.DesktopApplicationDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * MS Access migrations through UCanAccess, in the Access SQL UCanAccess accepts. Every method
 * opens and closes its own connection, so each statement commits independently.
 */
public class MSAccessUpdatingTool extends DatabaseUpdatingTool {
	protected static final Logger logger = Logger.getLogger(MSAccessUpdatingTool.class);

	protected MSAccessUpdatingTool(DesktopApplicationDB database) {
		super(database);
		jdbcDriver = "net.ucanaccess.jdbc.UcanaccessDriver";

		// Same URL as DBConnection.connectToMSAccessFile builds: network paths (\\server\...) keep
		// a double leading slash.
		String accessFilePath = database.getAccessDBFilePath();
		if (accessFilePath.startsWith("\\\\")) {
			accessFilePath = "//" + FilenameUtils.separatorsToUnix(accessFilePath);
		} else {
			accessFilePath = "/" + FilenameUtils.separatorsToUnix(accessFilePath);
		}
		dbUrl = "jdbc:ucanaccess://" + accessFilePath;
	}

	/**
	 * Returns true if TEmployee.Note1 and TEmployee.Note2 can hold fewer than 256 chars. An
	 * Access Text field holds at most 255, so only a Memo (Long Text) field counts as updated.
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
			rs = stmt.executeQuery("SELECT * FROM [TEmployee]");

			ResultSetMetaData rsmd = rs.getMetaData();
			// Same position as in the SQL Server database.
			int emailAddressesColumnIndex = 36;

			return rsmd.getPrecision(emailAddressesColumnIndex) < 256;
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
	 * UCanAccess cannot change the type of an existing column (it has no ALTER COLUMN), so the
	 * fields are left as they are and the change is only asked for in the log.
	 */
	@Override
	protected void changeEmailAndSmsFieldsLength() throws Exception {
		logger.warn("TEmployee.Note1 and Note2 hold fewer than 256 chars and cannot be changed through UCanAccess. "
				+ "Change them to Memo (Long Text) in MS Access.");
	}


	/**
	 * Returns true if the table tableName exists in the Access file. The name is looked up in the
	 * driver's metadata.
	 *
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	@Override
	protected boolean tableExists(String tableName) throws Exception {
		// temporary objects
		Connection conn = null;
		ResultSet rs = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);

			rs = conn.getMetaData().getTables(null, null, tableName, null);
			return rs.next();
		} catch(Exception e) {
			logger.info( e.getMessage() );
			throw e;
		} finally {
			DBUtil.close(rs);
			DBUtil.close(conn);
		}
	}


	/**
	 * Creates TNotificationMethods and fills it with the Email and SMS methods, which get the
	 * counter values 1 and 2 in this order.
	 *
	 * @throws Exception
	 */
	@Override
	protected void createNotificationMethodsTable() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;
		PreparedStatement insert = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();
			stmt.execute("CREATE TABLE [TNotificationMethods] ("
					+ "[NotificationMethodID] COUNTER PRIMARY KEY, "
					+ "[Name] TEXT(50) NOT NULL)");

			insert = conn.prepareStatement("INSERT INTO [TNotificationMethods] ([Name]) VALUES (?)");
			insert.setString(1, "Email");
			insert.executeUpdate();
			insert.setString(1, "SMS");
			insert.executeUpdate();
		} catch (Exception e) {
			// report error if we can
			logger.error("", e);
			throw e;
		} finally {
			DBUtil.close(insert);
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
	}


	/**
	 * Creates the notification settings table and its foreign keys, after adding the primary key
	 * to TEventType unless it already has one (an earlier run may have added it).
	 * @throws Exception
	 */
	@Override
	protected void createNotificationSettingsTable() throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();

			try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, "TEventType")) {
				if ( !rs.next() ) {
					stmt.execute("ALTER TABLE [TEventType] ADD PRIMARY KEY ([EventID])");
				}
			}

			// LONG is a 32-bit and INTEGER a 16-bit integer in Access, as int and smallint.
			stmt.execute("CREATE TABLE [TNotificationSettings] ("
					+ "[NotificationSettingID] COUNTER PRIMARY KEY, "
					+ "[EmployeeID] LONG NOT NULL, "
					+ "[NotificationMethodID] LONG NOT NULL, "
					+ "[EventTypeID] INTEGER NOT NULL)");
			stmt.execute("ALTER TABLE [TNotificationSettings] ADD CONSTRAINT [FK_NotificationSettings_Employee] "
					+ "FOREIGN KEY ([EmployeeID]) REFERENCES [TEmployee] ([EmployeeID])");
			stmt.execute("ALTER TABLE [TNotificationSettings] ADD CONSTRAINT [FK_NotificationSettings_NotificationMethods] "
					+ "FOREIGN KEY ([NotificationMethodID]) REFERENCES [TNotificationMethods] ([NotificationMethodID])");
			stmt.execute("ALTER TABLE [TNotificationSettings] ADD CONSTRAINT [FK_NotificationSettings_TEventType] "
					+ "FOREIGN KEY ([EventTypeID]) REFERENCES [TEventType] ([EventID])");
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
	 * Creates the notifications enabled column for employee table. Access Yes/No fields are never
	 * null: existing rows read as No.
	 * @throws Exception
	 */
	@Override
	protected void addNotificationsEnabledColumnToEmployeesTable() throws Exception {
		addYesNoColumn("TEmployee");
	}


	/**
	 * Creates the notifications enabled column for door table
	 * @throws Exception
	 */
	@Override
	protected void addNotificationsEnabledColumnToDoorsTable() throws Exception {
		addYesNoColumn("TDoor");
	}


	private void addYesNoColumn(String tableName) throws Exception {
		// temporary objects
		Connection conn = null;
		Statement stmt  = null;

		try {
			//Register JDBC driver
			Class.forName(jdbcDriver);
			// connect to database
			conn = DriverManager.getConnection(dbUrl);
			stmt = conn.createStatement();
			stmt.executeUpdate("ALTER TABLE [" + tableName + "] ADD COLUMN [NotificationsEnabled] YESNO");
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
