/*
 * Stores the program's local configuration in an embedded H2 database file under the user's home
 * directory: controllers, login users and roles, the choice of an external application database,
 * notification settings, per-event notification parameters and one software settings row.
 * Constructing an instance runs a one-time initialization that starts the H2 web console and then
 * tries to create each table in a fixed order, treating a failed CREATE as an existing table. Seed
 * rows are inserted only right after their CREATE succeeds, so restarts never duplicate them. The
 * methods that run SQL take a connection from one lazily built static pool, execute their
 * statements, and pass the result set, statement and connection to DBUtil.close in a finally
 * block. Adding or editing a controller first runs a duplicate check that reports a clash through
 * one of two exception types.
 */
package database.configuratorDB;

import dataType.ControllerConnectionStatusEnum;
import dataType.ControllerInfo;

import database.DBUtil;

import databaseEnums.AvailableDatabases;

import entity.configuratorDB.DesktopApplicationDB;
import entity.configuratorDB.EventNotificationParameters;
import entity.configuratorDB.NotificationBroadcastParameters;
import entity.configuratorDB.Role;
import entity.configuratorDB.SQLServerAuthenticationMethod;
import entity.desktopApplicationDB.TControl;

import events.EventForLog;

import exception.DuplicateControllerException;
import exception.VirtualPortDuplicateException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.Server;

/**
 * All state lives in static fields, so every instance shares the same pool, web server, lock and
 * init flag. Creating several instances is cheap once the first one has finished initializing.
 */
public class ConnectH2 {

    private static final Logger logger = Logger.getLogger(ConnectH2.class);

    /**
     * Last path segment of DB_CONNECTION. H2 creates the database file at that location on the
     * first connection if it does not exist yet.
     */
    private static final String dbName = "db_controllers";
    private static final String tableControllersName = "tb_controllers";
    private static final String tableUsersName = "tb_gui_users";
    private static final String tableRolesName = "tb_roles";
    private static final String tableDatabasesName = "tb_databases";
    private static final String tableNotificationInfoName = "tb_notification_info";
    private static final String tableEventNotificationParametersName = "tb_event_notification_parameters";
    private static final String tableSQLServerAuthenticationMethodsName = "tb_authentication_methods";
    private static final String tableSoftwareSettingsName = "tb_software_settings";

    /**
     * Kept static so the H2 web console is started at most once per process; runDatabaseWebServer
     * checks it for null before starting another server.
     */
    private static Server server = null;
    /**
     * Becomes true only at the end of init(). The constructor reads it without the lock as a fast
     * path, and init() reads it again under the lock before doing any work.
     */
    private static boolean init = false;

    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * Embedded file-mode URL built from the user.home system property, so each operating-system
     * user gets a separate configuration database.
     */
    private static final String DB_CONNECTION = "jdbc:h2:" + System.getProperty("user.home") + File.separator + ".partizan_acm" + File.separator + dbName;
    /**
     * DB_USER and DB_PASSWORD are read only by getConnectionPool, where they are passed to the
     * pool factory together with the URL.
     */
    private static final String DB_USER = "sa";
    private static final String DB_PASSWORD = "";

    /**
     * Serializes init() between threads that construct instances at the same time.
     */
    private static Lock lock = new ReentrantLock();
    // One pool for the process, so the connections closed by the methods are reused.
    private static JdbcConnectionPool connectionPool = null;

    /**
     * Two threads can both see init as false. The first one to take the lock creates the tables.
     * The second then enters init(), finds the flag already set and returns, so the creation
     * sequence runs once.
     */
    public ConnectH2()
    {
        if ( !init )
        {
            lock.lock();
            init();
            lock.unlock();
        }
    }

    /*!	Инициализация БД.
    *
    * 	При инициализации отработаем все варианты,
    * 	включая отсутствие БД, отсутсвие/наличие таблиц.
    *
    * */
    private void init()
    {
        // Logged before the flag check, so the connection string is written on every call to
        // init(), including calls that return right away.
        logger.info("DB connection string => " + DB_CONNECTION);
        if (init) {
            return;
        }

        logger.info("Initializing database");
        // Starts the browser-based H2 console on port 8082 before any table exists. If the server
        // cannot start, the exception is swallowed inside runDatabaseWebServer and table creation
        // continues.
        runDatabaseWebServer("8082");

        try {
            // Each creation step has its own try block so a table that already exists does not
            // stop the remaining steps. Any SQLException from a step, whatever its cause, produces
            // the same info message, and the next step runs.
            createTableControllers();
        } catch (SQLException e) {
            logger.info("Table "+ tableControllersName + " already exists");
        }

        try {
            // Roles must be created before users. tb_gui_users has a foreign key to tb_roles(id),
            // and createTableUsers inserts an admin row with role_id 1, which only exists once
            // this step has seeded the roles.
            createTableRoles();
        } catch (SQLException e) {
            logger.info("Table " + tableRolesName + " already exists");
        }

        try {
            createTableUsers();
        } catch (SQLException e) {
            logger.info("Table " + tableUsersName + " already exists");
        }

        try {
            // The seeded row written by createTableDatabases refers to authentication method id 1.
            // On a fresh table that is the first row inserted here, because auto-increment ids
            // start at 1.
            createTableSQLServerAuthenticationMethods();
        } catch (SQLException e) {
            logger.info("Table " + tableSQLServerAuthenticationMethodsName + " already exists");
        }

        try {
            createTableDatabases();
        } catch (SQLException e) {
            logger.info("Table " + tableDatabasesName + " already exists");
        }

        try {
            createTableNotificationInfo();
        } catch (SQLException e) {
            logger.info("Table " + tableNotificationInfoName + " already exists");
        }

        try {
            // Creates tb_event_notification_parameters and seeds its event rows with fixed ids.
            createTableEventTypes();
        } catch (SQLException e) {
            logger.info("Table " + tableEventNotificationParametersName + " already exists");
        }

        try {
            createTableSoftwareSettings();
        } catch (SQLException e) {
            logger.info("Table " + tableSoftwareSettingsName + " already exists");
        }

        // Reached after all steps, because each step catches its own SQLException. Later
        // constructions then skip init() entirely.
        init = true;
        logger.info("Database initialized");
    }

    /**
     * Static and synchronized, so concurrent first callers build only one pool. Later calls return
     * the cached pool without creating anything.
     */
    private static synchronized JdbcConnectionPool getConnectionPool() {
        if (connectionPool != null) {
            return connectionPool;
        }
        try {
            // Loads the H2 driver class so it registers with DriverManager. A failure is only
            // logged and pool creation still goes ahead.
            Class.forName(DB_DRIVER);
        } catch (ClassNotFoundException e) {
            logger.error("", e);
        }

        connectionPool = JdbcConnectionPool.create(DB_CONNECTION, DB_USER, DB_PASSWORD);
        return connectionPool;
    }

    private static void runDatabaseWebServer(String port) {
        try {
            if (server == null) {
                // Server.createWebServer takes command-line style options, here the console port,
                // and start() binds it. If binding fails, the SQLException is swallowed and server
                // stays null.
                server = Server.createWebServer("-webPort", port).start();
            }
        } catch (SQLException ignored) {}
    }

    /*! Создаем таблицу для хранения информации о контроллерах
    * 1)	ip
    * 2)	port
    * 3)	vport
    * 4)	is_active (независимо от ip:port)
    * */
    public void createTableControllers() throws SQLException {

        // Uses a plain CREATE TABLE with no IF NOT EXISTS. On a second run it throws, and init()
        // relies on that to skip the table. This table gets no seed rows, so a fresh database
        // starts with no controllers.
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // is_active is stored separately from ip and port. getAllControllers maps false to the
            // DISABLED status.
            String sql = "CREATE TABLE "+ tableControllersName + " (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "ip VARCHAR(100), " +
                    "port INT, " +
                    "vport INT, " +
                    "is_active boolean" +
                    ");";
            statement.execute(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    /*! Создаем таблицу для хранения информации о списке пользователей software, которые могут заходить в программу
    * 1) логин пользователя
    * 2) пароль пользователя
    * 3) ID роли пользователя
    * 4) языковые параметры пользователя
    * */
    public void createTableUsers() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // u_password is an INT column. Callers store and compare an integer hash rather than
            // the typed text, as the seeding below does with String.hashCode. u_login has no
            // unique constraint, so the check inside addUser is what keeps logins distinct.
            String sql = "CREATE TABLE " + tableUsersName + " (" +
                    "id_usr INT PRIMARY KEY auto_increment, " +
                    "u_login VARCHAR(255), " +
                    "u_password INT, " +
                    "role_id INT, " +
                    "u_lang varchar(255), " +
                    "FOREIGN KEY (role_id) REFERENCES " + tableRolesName + "(id)" +
                    ");";
            statement.execute(sql);

            // Seeds the default admin with role 1 and locale en_US, which getLocale later splits
            // back into language and country. A login check for this user only matches if the
            // caller passes "admin".hashCode() as the password. addUserAdmin borrows its own
            // pooled connection while this one is still open. It can already see the new table
            // because the CREATE was executed under JDBC's default auto-commit.
            Locale locale = new Locale("en", "US");
            addUserAdmin("admin", "admin".hashCode(), locale);

        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    /*! Создаем таблицу ролей пользователей, которые могут заходить в программу
    * 1) id роли пользователя (внутреннее использование)
    * 2) название роли пользователя
    * */
    public void createTableRoles() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Roles are inserted with explicit ids 1 and 2 rather than generated ones.
            // addUserAdmin and the three-argument addUser hard-code exactly these ids.
            String sql = "CREATE TABLE "+ tableRolesName + " (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "name VARCHAR(255)" +
                    ");";
            statement.execute(sql);

            sql = "INSERT INTO " + tableRolesName + " (id, name) VALUES (1, 'ROLE_ADMIN');";
            statement.executeUpdate(sql);

            sql = "INSERT INTO " + tableRolesName + " (id, name) VALUES (2, 'ROLE_USER');";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Seeds one row for each supported external database, neither of them selected. The rdbms_name
     * texts must be names that AvailableDatabases.getByName recognizes, because the read methods
     * branch on that lookup and updateDesktopApplicationDBInfo finds its row by rdbms_name.
     */
    public void createTableDatabases() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String sql = "CREATE TABLE " + tableDatabasesName + " (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "rdbms_name VARCHAR(255), " +
                    "db_server_ip_address VARCHAR(255) DEFAULT NULL, " +
                    "db_server_port INTEGER DEFAULT NULL, " +
                    "sql_server_authentication_method_id INTEGER DEFAULT NULL, " +
                    "db_name VARCHAR(255) DEFAULT NULL, " +
                    "db_user_name VARCHAR(255) DEFAULT NULL, " +
                    "db_user_password VARCHAR(255) DEFAULT NULL, " +
                    "ms_access_db_file_path  VARCHAR(255) DEFAULT NULL, " +
                    "selected boolean DEFAULT FALSE" +
                    ");";
            statement.execute(sql);

            sql = "INSERT INTO " + tableDatabasesName + " (rdbms_name, selected) VALUES ('MS Access', FALSE);";
            statement.executeUpdate(sql);

            // The server-type row starts with host localhost, port 1433, database name AXData,
            // authentication method id 1 and empty credentials. The file-type row above leaves
            // ms_access_db_file_path NULL until a user saves a path.
            sql = "INSERT INTO " + tableDatabasesName + " (rdbms_name, db_server_ip_address, db_server_port, db_name, sql_server_authentication_method_id, db_user_name, db_user_password, selected) " +
                    "VALUES ('MS SQL Server', 'localhost', 1433, 'AXData', 1, '', '', FALSE);";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * The two methods get ids 1 and 2 in insertion order. Those ids are what
     * sql_server_authentication_method_id in tb_databases holds.
     */
    public void createTableSQLServerAuthenticationMethods() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String sql = "CREATE TABLE " + tableSQLServerAuthenticationMethodsName + " (" +
                    "id int primary key auto_increment, " +
                    "name varchar(255)" +
                    ");";
            statement.execute(sql);

            sql = "INSERT INTO " + tableSQLServerAuthenticationMethodsName + " (name) VALUES ('Windows Authentication');";
            statement.executeUpdate(sql);

            sql = "INSERT INTO " + tableSQLServerAuthenticationMethodsName + " (name) VALUES ('SQL Server Authentication');";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Creates a single-row settings table seeded with TRUE. The update method rewrites all rows
     * and the getter reads the first row, so the table is expected to hold just this one row.
     */
    public void createTableSoftwareSettings() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String sql = "CREATE TABLE " + tableSoftwareSettingsName + " (" +
                    "id int primary key auto_increment, " +
                    "initialize_fire_alarm_in_area boolean DEFAULT TRUE" +
                    ");";
            statement.execute(sql);

            sql = "INSERT INTO " + tableSoftwareSettingsName + " (initialize_fire_alarm_in_area) VALUES (TRUE);";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Create a table to store user parameters for notification.
     *
     * 1) smtp server name
     * 2) smtp server port
     * 3) SSL enabled/disabled flag
     * 4) Auth enabled/disabled flag
     * 5) User email.
     * 6) User password.
     * 7) SMS sender name
     * 8) SMS sender product token
     * 9) Alarm email
     * 10) Is alarm notification enabled
     * 11) Is fire alarm notification enabled
     * */
    public void createTableNotificationInfo() throws SQLException{
        // smtp_server_port is VARCHAR, so the port is stored and returned as text. The seed row
        // fills in only server, port and the two flags. The sender and SMS columns stay NULL, and
        // getNotificationBroadcastParameters turns them into empty strings.
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String sql = "CREATE TABLE " + tableNotificationInfoName + " (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "smtp_server VARCHAR(255), " +
                    "smtp_server_port VARCHAR(255), " +
                    "smtp_ssl_enabled BOOLEAN DEFAULT TRUE, " +
                    "authorization_enabled BOOLEAN DEFAULT TRUE, " +
                    "sender_email VARCHAR(255), " +
                    "sender_password VARCHAR(255), " +
                    "sms_sender_name VARCHAR(255), " +
                    "sms_product_token VARCHAR(255), " +
                    "alarm_email VARCHAR(255), " +
                    "alarm_notification_enabled BOOLEAN DEFAULT TRUE, " +
                    "fire_alarm_notification_enabled BOOLEAN DEFAULT TRUE" +
                    ");";
            statement.execute(sql);

            sql = "INSERT INTO " + tableNotificationInfoName + " (smtp_server, smtp_server_port, smtp_ssl_enabled, authorization_enabled) " +
                    "VALUES ('smtp.gmail.com', '465', true, true);";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void createTableEventTypes() throws SQLException{
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Each row is keyed by an event type id instead of a generated number. The lookups
            // further down, such as getEmailSubject, take that id, and the two notification flags
            // start as FALSE through their NOT NULL DEFAULT.
            String sql = "CREATE TABLE " + tableEventNotificationParametersName + " (" +
                    "id INT PRIMARY KEY auto_increment, " +
                    "name VARCHAR(255), " +
                    "email_subject VARCHAR(225), " +
                    "message_template VARCHAR (255), " +
                    "alarm_phone_numbers VARCHAR(1023), " +
                    "alarm_email_addresses VARCHAR(1023), " +
                    "email_notifications_enabled BOOLEAN NOT NULL DEFAULT FALSE, " +
                    "sms_notifications_enabled BOOLEAN NOT NULL DEFAULT FALSE" +
                    ");";

            statement.execute(sql);

            // The ids 11, 10, 41 and 72 are written explicitly to match event type ids used
            // elsewhere. The templates contain the placeholders <name>, <surname> and <area>,
            // which this class stores as plain text without ever substituting them.
            int id = 11;
            String name = "ENTRANCE_EVENT";
            String emailSubject = "Entrance event";
            String messageTemplate = "<name> <surname> have entered the <area>";
            sql = "INSERT INTO " + tableEventNotificationParametersName + " (id, name, email_subject, message_template) " +
                    "VALUES " +
                    "(" + id + ", '" + name + "', '" + emailSubject + "', '" + messageTemplate + "');";
            statement.executeUpdate(sql);

            id = 10;
            name = "EXIT_EVENT";
            emailSubject = "Exit event";
            messageTemplate = "<name> <surname> has left the <area>";
            sql = "INSERT INTO " + tableEventNotificationParametersName + " (id, name, email_subject, message_template) " +
                    "VALUES " +
                    "(" + id + ", '" + name + "', '" + emailSubject + "', '" + messageTemplate + "');";
            statement.executeUpdate(sql);

            id = 41;
            name = "ALARM_EVENT";
            emailSubject = "Alarm event";
            messageTemplate = "Alarm at <area>";
            sql = "INSERT INTO " + tableEventNotificationParametersName + " (id, name, email_subject, message_template) " +
                    "VALUES " +
                    "(" + id + ", '" + name + "', '" + emailSubject + "', '" + messageTemplate + "');";
            statement.executeUpdate(sql);

            id = 72;
            name = "FIRE_ALARM_EVENT";
            emailSubject = "Fire alarm event";
            messageTemplate = "Fire alarm at <area>";
            sql = "INSERT INTO " + tableEventNotificationParametersName + " (id, name, email_subject, message_template) " +
                    "VALUES " +
                    "(" + id + ", '" + name + "', '" + emailSubject + "', '" + messageTemplate + "');";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    // ================================================================================
    //
    //                                       I. MODIFY
    //
    // ================================================================================

    //! Добавляем контроллер
    public void addController(ControllerInfo controller) throws SQLException, DuplicateControllerException, VirtualPortDuplicateException {
        // Runs the duplicate check before inserting. The check uses its own pooled connection and
        // may throw DuplicateControllerException or VirtualPortDuplicateException, in which case
        // no row is written.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // Rows whose id equals controller.id are skipped by the check, so the id a caller
            // leaves on the new object affects which rows count as clashes.
            searchIfDuplicatesExists(controller);
            String sql = "INSERT INTO " + tableControllersName + " (ip, port, vport, is_active) VALUES (?, ?, ?, ?) ";
            // RETURN_GENERATED_KEYS is required for getGeneratedKeys to return the auto-increment
            // id of the new row.
            statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, controller.ip);
            statement.setInt(2, controller.port);
            statement.setInt(3, controller.portVirtual);
            statement.setBoolean(4, controller.isActive);
            statement.executeUpdate();

            rs = statement.getGeneratedKeys();

            // Writes the new id back into the caller's object; on an empty table the first
            // controller gets id 1. If no key row comes back, controller.id keeps its previous
            // value.
            if (rs.next()) {
                controller.id = rs.getInt(1);
            }
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Проверка пользователя в базе таблицы
    public synchronized boolean userAlreadyExists(String login) throws SQLException {
        // Synchronized on the instance. It returns true as soon as one row with the login exists,
        // and false when none does, including for an empty table.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String sql = "SELECT u_login FROM " + tableUsersName + " WHERE ( u_login = ? );";
            statement = connection.prepareStatement(sql);
            statement.setString(1, login);

            rs = statement.executeQuery();

            boolean found = false;

            if (rs.next()) {
                found = true;
            }

            return found;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Returns silently when the login is already taken, so the caller cannot tell a skipped insert
     * from a successful one. The locale is stored through Locale.toString, for example en_US, in
     * the form getLocale splits on the underscore.
     */
    public void addUser(String user, int password, int roleId, Locale locale) throws SQLException {

        if (userAlreadyExists(user))
            return;

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.prepareStatement("INSERT INTO " + tableUsersName + " (u_login, u_password, role_id, u_lang) VALUES (?, ?, ?, ?);");
            statement.setString(1, user);
            statement.setInt(2, password);
            statement.setInt(3, roleId);
            statement.setString(4, locale.toString());
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Role id 1 is the ROLE_ADMIN row seeded by createTableRoles.
     */
    public void addUserAdmin(String user, int password, Locale locale) throws SQLException {
        addUser(user, password, 1, locale);
    }

    /**
     * Role id 2 is the ROLE_USER row seeded by createTableRoles.
     */
    public void addUser(String user, int password, Locale locale) throws SQLException {
        addUser(user, password, 2, locale);
    }

    /**
     * Updates every row with this login. An unknown login updates nothing and raises no error. The
     * password must be the same integer form that authUser will later be given.
     */
    public void setUserPassword(String user, int password) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String sql = "UPDATE " + tableUsersName + " SET (u_password) = (?) WHERE u_login = ?;";
            statement = connection.prepareStatement(sql);
            statement.setInt(1, password);
            statement.setString(2, user);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void setUserRole(String user, Role role) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // The role id from Role.getId is written into the SQL text while the login is bound as
            // a parameter. If no tb_roles row has that id, the foreign key makes executeUpdate
            // throw an SQLException.
            String sql = "UPDATE " + tableUsersName + " SET (role_id) = (" + role.getId() + ") WHERE u_login = ?;";
            statement = connection.prepareStatement(sql);
            statement.setString(1, user);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Gives the same answer as userAlreadyExists but is not synchronized and selects whole rows;
     * only the presence of a first row is used.
     */
    public boolean userExists(String login) throws SQLException{

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String query = "SELECT * FROM " + tableUsersName + " WHERE u_login = ?;";
            statement = connection.prepareStatement(query);
            statement.setString(1, login);
            rs = statement.executeQuery();
            if (!rs.next())
                return false;

            return true;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void setLocale(String u_login, Locale locale) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // Stored in the same Locale.toString form that addUser writes, so getLocale can split
            // it back into language and country.
            String lang = locale.toString();
            String sql = "UPDATE " + tableUsersName + " SET(u_lang) = (?) WHERE u_login = ?;";
            statement = connection.prepareStatement(sql);
            statement.setString(1, lang);
            statement.setString(2, u_login);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Редактируем контроллер
    public synchronized void editController(ControllerInfo newControllerInfo) throws SQLException, DuplicateControllerException,
            VirtualPortDuplicateException {
        // Synchronized on the instance, so two edits through the same object cannot interleave.
        // The duplicate check skips the controller's own row by id, so saving it unchanged does
        // not throw. If the id matches no row, the UPDATE changes nothing.
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            searchIfDuplicatesExists(newControllerInfo);

            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String sql = "UPDATE " + tableControllersName + " SET (ip, port, vport, is_active) = (?, ?, ?, ?) WHERE id = ?";
            statement = connection.prepareStatement(sql);
            statement.setString(1, newControllerInfo.ip);
            statement.setInt(2, newControllerInfo.port);
            statement.setInt(3, newControllerInfo.portVirtual);
            statement.setBoolean(4, newControllerInfo.isActive);
            statement.setInt(5, newControllerInfo.id);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Each fetched row with a different id is tested in two stages. A matching ip string together
     * with a matching port throws DuplicateControllerException first. Failing that, a matching
     * virtual port throws VirtualPortDuplicateException. For example, with a stored row of id 3,
     * port 4001 and vport 28001, a new controller with the same ip, port 4001 and vport 28002
     * raises the first exception. A different ip with vport 28001 raises the second.
     */
    private void searchIfDuplicatesExists(ControllerInfo newControllerInfo) throws DuplicateControllerException,
            VirtualPortDuplicateException, SQLException {
        List<ControllerInfo> controllersWithCommonParameters = findControllersWithCommonParameters(newControllerInfo);
        for (ControllerInfo controllersWithCommonParameter : controllersWithCommonParameters) {
            if (newControllerInfo.id != controllersWithCommonParameter.id) {
                if (newControllerInfo.ip.equals(controllersWithCommonParameter.ip) &&
                        newControllerInfo.port == controllersWithCommonParameter.port) {
                    throw new DuplicateControllerException();
                }
                else if (newControllerInfo.portVirtual == controllersWithCommonParameter.portVirtual) {
                    throw new VirtualPortDuplicateException();
                }
            }
        }
    }

    private List<ControllerInfo> findControllersWithCommonParameters(ControllerInfo controller) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();

            // Deliberately broad: it fetches rows sharing the ip, the port or the virtual port.
            // The exact clash rules are applied in Java by searchIfDuplicatesExists, and is_active
            // is not read because those rules ignore it.
            String query =
                    "SELECT * FROM " + tableControllersName + " WHERE " +
                            "ip = ? " +
                            "OR port = " + controller.port + " " +
                            "OR vport = " + controller.portVirtual + ";";
            statement = connection.prepareStatement(query);
            statement.setString(1, controller.ip);
            rs = statement.executeQuery();

            List<ControllerInfo> controllers = new ArrayList<>();

            while (rs.next()) {
                ControllerInfo cInf = new ControllerInfo();
                cInf.id = rs.getInt("id");
                cInf.ip = rs.getString("ip");
                cInf.port = rs.getInt("port");
                cInf.portVirtual = rs.getInt("vport");
                controllers.add(cInf);
            }

            return controllers;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Удаляем контроллер
    public void removeController(int id) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Deletes by primary key; an id that matches no row deletes nothing and raises no
            // error.
            String sql = "DELETE FROM " + tableControllersName + " WHERE id = " + id + ";";
            statement.executeUpdate(sql);
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    //! Удаляем пользователя (нельзя удалить последнего пользователя)
    public void removeUser(String login) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();

            // Counts all stored users, not whether this login exists. With one user left, the bare
            // SQLException stops the delete, so the table never becomes empty through this method.
            // getAllUsers runs on a second pooled connection while this one is held.
            Vector<String> users = getAllUsers();

            if (users.size() <= 1)
                throw new SQLException();

            String sql = "DELETE FROM " + tableUsersName + " WHERE u_login = ?;";
            statement = connection.prepareStatement(sql);
            statement.setString(1, login);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    // ================================================================================
    //
    //                                       II. GET
    //
    // ================================================================================

    //! Получаем массив всех контроллеров
    public Vector<ControllerInfo> getAllControllers() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableControllersName;
            Vector<ControllerInfo> v = new Vector<>();

            rs = statement.executeQuery(query);

            while (rs.next()) {
                // Status is derived from is_active alone: false gives DISABLED and true gives
                // NOINIT. The raw flag is also passed as the last constructor argument.
                ControllerConnectionStatusEnum status = ControllerConnectionStatusEnum.NOINIT;
                if (!rs.getBoolean("is_active"))
                    status = ControllerConnectionStatusEnum.DISABLED;
                v.add(new ControllerInfo(rs.getInt("id"), rs.getString("ip"), rs.getInt("port"),
                        rs.getInt("vport"), status, rs.getBoolean("is_active")));
            }
            return v;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Получаем массив всех пользователей
    public Vector<String> getAllUsers() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // There is no ORDER BY, so the order of logins is whatever H2 returns. removeUser uses
            // only the size of this vector.
            String query = "SELECT u_login FROM " + tableUsersName;
            Vector<String> v = new Vector<>();

            rs = statement.executeQuery(query);

            while (rs.next()) {
                v.add(rs.getString("u_login"));
            }
            return v;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public List<Role> getAllRoles() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableRolesName;

            List<Role> roles = new ArrayList<>();

            rs = statement.executeQuery(query);

            while (rs.next()) {
                Role role = new Role();
                role.setId(rs.getInt("id"));
                role.setName(rs.getString("name"));
                roles.add(role);
            }
            return roles;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    // ================================================================================
    //
    //                                      III. SEARCH
    //
    // ================================================================================

    //! Поиск пользователя
    public synchronized boolean authUser(String login, int password) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // True when at least one row matches both the login and the integer password. The
            // caller must hash the typed password the same way it was hashed when stored.
            String sql = "SELECT u_login FROM " + tableUsersName + " WHERE (u_login = ? and " + "u_password = ?);";
            statement = connection.prepareStatement(sql);
            statement.setString(1, login);
            statement.setInt(2, password);

            rs = statement.executeQuery();

            boolean found = false;

            if (rs.next()) {
                found = true;
            }

            connection.close();
            return found;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public Role getUserRole(String login, int password) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // Table names are written out here instead of taken from the name constants. H2
            // upper-cases unquoted identifiers, so TB_ROLES and TB_GUI_USERS match tb_roles and
            // tb_gui_users, and this text has to follow any change to those constants. The result
            // is null when the login and password match no user.
            String sql = "SELECT ROLE_ID, r.NAME as ROLE_NAME FROM TB_ROLES r " +
                    "INNER JOIN TB_GUI_USERS u ON u.ROLE_ID = ID WHERE " +
                    "u.U_LOGIN = ? AND  U_PASSWORD = ?;";
            statement = connection.prepareStatement(sql);
            statement.setString(1, login);
            statement.setInt(2, password);

            rs = statement.executeQuery();
            Role role = null;
            if (rs.next()) {
                role = new Role();
                role.setId(rs.getInt("ROLE_ID"));
                role.setName(rs.getString("ROLE_NAME"));
            }

            return role;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Поиск дубликата контроллера
    public synchronized boolean findControllerDuplicate(ControllerInfo controller)  throws SQLException{
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // Checks only the ip and port pair. Unlike searchIfDuplicatesExists, it does not
            // exclude the controller's own row, so an already stored controller always finds
            // itself.
            String sql = "SELECT id FROM " + tableControllersName + " " +
                    "WHERE ( (ip = ? and port = " + controller.port + ") );";
            statement = connection.prepareStatement(sql);
            statement.setString(1, controller.ip);

            rs = statement.executeQuery();

            boolean found = false;

            if (rs.next()) {
                found = true;
            }

            return found;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    //! Поиск  vport
    public synchronized boolean findVportDuplicate(ControllerInfo controller) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Any stored row with this virtual port counts, including the controller's own row if
            // it is already stored.
            String sql = "SELECT id FROM " + tableControllersName + " WHERE ( vport = " + controller.portVirtual + ");";
            rs = statement.executeQuery(sql);
            boolean found = false;

            if (rs.next()) {
                found = true;
            }
            return found;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }



    // ================================================================================
    //
    //                                   IV. EVENTS
    //
    // ================================================================================

    //! Записываем события из очереди в БД (первое событие передаём в очередь клиента)
    public synchronized String addEvent(ConcurrentLinkedQueue<EventForLog> eventQueue,
                                        ConcurrentLinkedQueue<EventForLog> eventQueueClient) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // The first polled event is also copied to eventQueueClient. Every queued event is
            // then drained into one JDBC batch and run by executeBatch. Events are removed from
            // eventQueue as they are polled, so after an SQLException they are no longer in that
            // queue. The method returns null on success and a fixed message on SQLException. With
            // an empty queue, an empty batch runs and the result is null.
            statement = connection.prepareStatement(
                    "INSERT INTO XXXXX (id_controller, type_event, user_event, message, event_time)" +
                            "values (?, ?, ?, ?, ?)");
            EventForLog event = eventQueue.poll();
            if (event != null) {
                eventQueueClient.add(event);
            }

            while (event != null) {
                if (event != null) {
                    statement.setInt(1, event.id);
                    statement.setInt(2, event.type);
                    statement.setInt(3, event.user);
                    statement.setString(4, event.message);
                    statement.setTimestamp(5, event.time);
                    statement.addBatch();
                }
                event = eventQueue.poll();
            }

            statement.executeBatch();
        } catch (SQLException e) {
            return "Duplicate or database error";
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }

        return null;
    }

    public Locale getLocale(String usr) throws SQLException{
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String query = "SELECT u_lang FROM " + tableUsersName + " WHERE ( u_login = ?);";
            statement = connection.prepareStatement(query);
            statement.setString(1, usr);
            rs = statement.executeQuery();

            if (rs.next()){
                String locale = rs.getString("u_lang");
                // A stored value such as de_DE splits into language de and country DE. If no row
                // matches the login, the method falls back to en_US.
                String[] parts = locale.split("_");
                return new Locale(parts[0], parts[1]);
            }

            return new Locale("en", "US");
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public List<DesktopApplicationDB> getDesktopApplicationDatabases() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableDatabasesName + ";";
            rs = statement.executeQuery(query);
            List<DesktopApplicationDB> resultList = new ArrayList<>();

            while (rs.next()) {
                DesktopApplicationDB db = new DesktopApplicationDB();
                db.setId(rs.getInt("id"));
                String rdbmsName = rs.getString("rdbms_name");
                db.setRdbmsName(rdbmsName);
                db.setSelected(rs.getBoolean("selected"));
                // Type-specific fields are filled only for the MS_ACCESS and MS_SQL_SERVER names.
                // A row with any other name comes back with just id, name and the selected flag.
                AvailableDatabases currentDatabase = AvailableDatabases.getByName(rdbmsName);
                if (currentDatabase == AvailableDatabases.MS_ACCESS) {
                    db.setAccessDBFilePath(rs.getString("ms_access_db_file_path"));
                } else if (currentDatabase == AvailableDatabases.MS_SQL_SERVER) {
                    db.setDbServerIp(rs.getString("db_server_ip_address"));
                    db.setDbServerPort(rs.getInt("db_server_port"));
                    db.setSqlServerAuthenticationMethodId(rs.getInt("sql_server_authentication_method_id"));
                    db.setDatabaseName(rs.getString("db_name"));
                    db.setDbUserName(rs.getString("db_user_name"));
                    db.setDbUserPassword(rs.getString("db_user_password"));
                }

                resultList.add(db);
            }

            return resultList;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public DesktopApplicationDB getSelectedDesktopApplicationDB() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Returns the first row flagged as selected, or null when none is. That is the case on
            // a fresh database, where both seeded rows start unselected.
            String query = "SELECT * FROM " + tableDatabasesName + " WHERE selected = true;";
            rs = statement.executeQuery(query);

            DesktopApplicationDB selectedDB = null;
            if (rs.next()) {
                selectedDB = new DesktopApplicationDB();
                selectedDB.setId(rs.getInt("id"));
                String rdbmsName = rs.getString("rdbms_name");
                selectedDB.setRdbmsName(rdbmsName);
                selectedDB.setSelected(rs.getBoolean("selected"));
                AvailableDatabases currentDatabase = AvailableDatabases.getByName(rdbmsName);
                if (currentDatabase == AvailableDatabases.MS_ACCESS) {
                    selectedDB.setAccessDBFilePath(rs.getString("ms_access_db_file_path"));
                } else if (currentDatabase == AvailableDatabases.MS_SQL_SERVER) {
                    selectedDB.setDbServerIp(rs.getString("db_server_ip_address"));
                    selectedDB.setDbServerPort(rs.getInt("db_server_port"));
                    selectedDB.setDatabaseName(rs.getString("db_name"));
                    selectedDB.setSqlServerAuthenticationMethodId(rs.getInt("sql_server_authentication_method_id"));
                    selectedDB.setDbUserName(rs.getString("db_user_name"));
                    selectedDB.setDbUserPassword(rs.getString("db_user_password"));
                }
            }

            return selectedDB;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void updateDesktopApplicationDBInfo(DesktopApplicationDB db) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        PreparedStatement updateStatement = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();

            // Clears the flag on every row first, so the update below leaves at most the matched
            // row selected. If getRdbmsName resolves to neither known type, no branch runs and
            // every row ends up unselected. Both statements run under auto-commit, so the clearing
            // is stored before the second UPDATE runs.
            String sql = "UPDATE " + tableDatabasesName + " SET selected = FALSE;";
            statement.executeUpdate(sql);

            AvailableDatabases selectedDatabase = AvailableDatabases.getByName(db.getRdbmsName());
            // Only the server-type columns are written, and the row is found by rdbms_name, not by
            // id. The constant true is concatenated into the SQL text, while port and
            // authentication id go through setObject.
            if (selectedDatabase == AvailableDatabases.MS_SQL_SERVER) {
                sql =
                        "UPDATE " +
                                tableDatabasesName +
                                " SET " +
                                "(db_server_ip_address, " +
                                "db_server_port, " +
                                "db_name, sql_server_authentication_method_id, " +
                                "db_user_name, " +
                                "db_user_password, " +
                                "selected) " +
                                "= " +
                                "(?, ?, ?, ?, ?, ?, " +
                                true + ") " +
                                "WHERE " +
                                "rdbms_name = ?;";
                updateStatement = connection.prepareStatement(sql);
                updateStatement.setString(1, db.getDbServerIp());
                updateStatement.setObject(2, db.getDbServerPort());
                updateStatement.setString(3, db.getDatabaseName());
                updateStatement.setObject(4, db.getSqlServerAuthenticationMethodId());
                updateStatement.setString(5, db.getDbUserName());
                updateStatement.setString(6, db.getDbUserPassword());
                updateStatement.setString(7, db.getRdbmsName());
                updateStatement.executeUpdate();
            } else if (selectedDatabase == AvailableDatabases.MS_ACCESS) {
                // Only the file path and the selected flag are written; the server columns of the
                // file-type row are left unchanged.
                sql = "UPDATE " +
                        tableDatabasesName +
                        " SET " +
                        "(ms_access_db_file_path, " +
                        "selected) " +
                        "= " +
                        "(?, " +
                        true + ") " +
                        "WHERE " +
                        "rdbms_name = ?;";
                updateStatement = connection.prepareStatement(sql);
                updateStatement.setString(1, db.getAccessDBFilePath());
                updateStatement.setString(2, db.getRdbmsName());
                updateStatement.executeUpdate();
            }
        } finally {
            DBUtil.close(updateStatement);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Get user parameters needed for notification.
     *
     * Missing or "null" text values are returned as empty strings.
     *
     * @return NotificationBroadcastParameters object containing user parameters.
     * @throws SQLException
     * */
    public NotificationBroadcastParameters getNotificationBroadcastParameters() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableNotificationInfoName + ";";
            rs = statement.executeQuery(query);
            NotificationBroadcastParameters parameters = new NotificationBroadcastParameters();
            // Reads only the first row, and a table with no rows yields the new, unfilled
            // parameters object. getBoolean returns false for a NULL column. alarm_email and the
            // two alarm flags are not read here.
            if (rs.next()) {

                String smtpServerName = rs.getString("smtp_server");
                smtpServerName = smtpServerName != null && !smtpServerName.equals("null") && !smtpServerName.equals("")
                        ? smtpServerName : "";
                parameters.setSmtpServerName(smtpServerName);

                String smtpServerPort = rs.getString("smtp_server_port");
                smtpServerPort = smtpServerPort != null && !smtpServerPort.equals("null") && !smtpServerPort.equals("")
                        ? smtpServerPort : "";
                parameters.setSmtpServerPort(smtpServerPort);

                boolean sslEnabled = rs.getBoolean("smtp_ssl_enabled");
                parameters.setSslEnabled(sslEnabled);

                boolean smtpAuthEnabled = rs.getBoolean("authorization_enabled");
                parameters.setSmtpAuthEnabled(smtpAuthEnabled);

                String userEmail = rs.getString("sender_email");
                userEmail = userEmail != null && !userEmail.equals("null") && !userEmail.equals("")
                        ? userEmail : "";
                parameters.setUserEmail(userEmail);

                String password = rs.getString("sender_password");
                password = password != null && !password.equals("null") && !password.equals("")
                        ? password : "";
                parameters.setPassword(password);

                String smsSenderName = rs.getString("sms_sender_name");
                smsSenderName = smsSenderName != null && !smsSenderName.equals("null") && !smsSenderName.equals("")
                        ? smsSenderName : "";
                parameters.setSmsSenderName(smsSenderName);

                String smsProductToken = rs.getString("sms_product_token");
                smsProductToken = smsProductToken != null && !smsProductToken.equals("null") && !smsProductToken.equals("")
                        ? smsProductToken : "";
                parameters.setSmsProductToken(smsProductToken);
            }

            return parameters;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     *
     * Parameters to update (null values keep the stored ones):
     * smtp server
     * smtp server port
     * is SSL enabled?
     * is auth enabled?
     * sender email
     * sender password
     * sms sender name
     * sms product token
     * @param newParameters object containing user parameters
     * @throws SQLException
     * */
    public void updateNotificationBroadcastParameters(NotificationBroadcastParameters newParameters) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        PreparedStatement insertStatement = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();

            // The old values must be read before the DELETE below. They come back already
            // normalized, so a field that is null in newParameters and empty in the database is
            // written back as an empty string, not NULL.
            NotificationBroadcastParameters oldParameters = getNotificationBroadcastParameters();

            // Replaces the settings by deleting every row and inserting one new row. The row
            // therefore gets a fresh auto-increment id on each save. alarm_email falls back to
            // NULL and the two alarm flags fall back to their TRUE defaults, because the INSERT
            // does not list them.
            String query = "DELETE FROM " + tableNotificationInfoName + ";";
            statement.executeUpdate(query);

            // Merges field by field and writes the result into the caller's object, which then
            // holds the stored values. For example, a null port with an old value of '465' keeps
            // '465'.
            newParameters.setSmtpServerName(newParameters.getSmtpServerName() != null ? newParameters.getSmtpServerName() : oldParameters.getSmtpServerName());
            newParameters.setSmtpServerPort(newParameters.getSmtpServerPort() != null ? newParameters.getSmtpServerPort() : oldParameters.getSmtpServerPort());
            newParameters.setSslEnabled(newParameters.isSslEnabled() != null ? newParameters.isSslEnabled() : oldParameters.isSslEnabled());
            newParameters.setSmtpAuthEnabled(newParameters.isSmtpAuthEnabled() != null ? newParameters.isSmtpAuthEnabled() : oldParameters.isSmtpAuthEnabled());
            newParameters.setUserEmail(newParameters.getUserEmail() != null ? newParameters.getUserEmail() : oldParameters.getUserEmail());
            newParameters.setPassword(newParameters.getPassword() != null ? newParameters.getPassword() : oldParameters.getPassword());
            newParameters.setSmsSenderName(newParameters.getSmsSenderName() != null ? newParameters.getSmsSenderName() : oldParameters.getSmsSenderName());
            newParameters.setSmsProductToken(newParameters.getSmsProductToken() != null ? newParameters.getSmsProductToken() : oldParameters.getSmsProductToken());

            String sql =
                    "INSERT INTO " + tableNotificationInfoName + " (smtp_server, smtp_server_port, smtp_ssl_enabled, authorization_enabled, sender_email, sender_password, sms_sender_name, sms_product_token) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?);";
            insertStatement = connection.prepareStatement(sql);
            insertStatement.setString(1, newParameters.getSmtpServerName());
            insertStatement.setString(2, newParameters.getSmtpServerPort());
            insertStatement.setObject(3, newParameters.isSslEnabled());
            insertStatement.setObject(4, newParameters.isSmtpAuthEnabled());
            insertStatement.setString(5, newParameters.getUserEmail());
            insertStatement.setString(6, newParameters.getPassword());
            insertStatement.setString(7, newParameters.getSmsSenderName());
            insertStatement.setString(8, newParameters.getSmsProductToken());
            insertStatement.executeUpdate();
        } finally {
            DBUtil.close(insertStatement);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public String getEmailSubject(int eventTypeID) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Returns null both when no row has this event type id and when email_subject is NULL.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + eventTypeID + ";";
            String result = null;
            rs = statement.executeQuery(query);
            if (rs.next()) {
                result = rs.getString("email_subject");
            }

            return result;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public String getMessageTemplate(int eventTypeID) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Returns null both when no row has this event type id and when message_template is
            // NULL.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + eventTypeID + ";";
            String result = null;
            rs = statement.executeQuery(query);
            if (rs.next()) {
                result = rs.getString("message_template");
            }

            return result;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public List<SQLServerAuthenticationMethod> getSQLServerAuthenticationMethods() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableSQLServerAuthenticationMethodsName + ";";
            rs = statement.executeQuery(query);
            List<SQLServerAuthenticationMethod> resultList = new ArrayList<>();

            while (rs.next()) {
                SQLServerAuthenticationMethod authenticationMethod = new SQLServerAuthenticationMethod();
                authenticationMethod.setId(rs.getInt("id"));
                authenticationMethod.setName(rs.getString("name"));
                resultList.add(authenticationMethod);
            }

            return resultList;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public TControl getControllerByIpAndPort(String ip, int port) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            String query = "SELECT * FROM " + tableControllersName + " WHERE ip = ? AND port = " + port + ";";
            statement = connection.prepareStatement(query);
            statement.setString(1, ip);
            rs = statement.executeQuery();

            // Always returns a TControl, even when nothing matches; in that case none of its
            // setters has been called. When several rows share the ip and port, the values of the
            // last row read are returned.
            TControl controller = new TControl();
            while (rs.next()) {
                controller.setIp(rs.getString("ip"));
                controller.setPort(rs.getInt("port"));
                controller.setVirtualPort(rs.getInt("vport"));
            }

            return controller;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Get alarm emails for the event type.
     *
     * @return List of alarm emails
     * */
    public List<String> getAlarmEmails(int eventTypeId) {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Returns null for a missing row, a NULL column or a logged SQLException. The text is
            // split on commas without trimming, so "a, b" gives "a" and " b". An empty string,
            // which updateEventNotificationParameters stores in place of null, gives a one-element
            // list holding an empty string. Arrays.asList returns a fixed-size list.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + eventTypeId + ";";
            rs = statement.executeQuery(query);
            if (!rs.next()) {
                return null;
            } else {
                String emails = rs.getString("alarm_email_addresses");
                if (emails == null) {
                    return null;
                } else {
                    return Arrays.asList(emails.split(","));
                }
            }
        } catch (SQLException e) {
            logger.error("", e);
            return null;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }


    /**
     * Get alarm emails for the event type.
     *
     * @return Comma-separated alarm emails
     * */
    public String getAlarmEmailsString(int eventTypeId) {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Returns the stored text unsplit. It is null for a missing row, a NULL column or a
            // logged SQLException.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + eventTypeId + ";";
            rs = statement.executeQuery(query);
            if (!rs.next()) {
                return null;
            } else {
                String emails = rs.getString("alarm_email_addresses");
                return emails;
            }
        } catch (SQLException e) {
            logger.error("", e);
            return null;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Get alarm phone numbers for notification.
     *
     * @param eventTypeId
     * @return List of alarm phone numbers
     * */
    public List<String> getAlarmPhoneNumbers(int eventTypeId) {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // Same rules as getAlarmEmails: null for a missing row, a NULL column or an
            // SQLException, and otherwise an untrimmed, fixed-size comma split, with an empty
            // string giving one empty element.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + eventTypeId + ";";
            rs = statement.executeQuery(query);
            if (!rs.next()) {
                return null;
            } else {
                String phoneNumbers = rs.getString("alarm_phone_numbers");
                if (phoneNumbers == null) {
                    return null;
                } else {
                    return Arrays.asList(phoneNumbers.split(","));
                }
            }
        } catch (SQLException e) {
            logger.error("", e);
            return null;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public ControllerInfo getControllerByVirtualPort(int virtualPort) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableControllersName + " WHERE vport = " + virtualPort + ";";
            rs = statement.executeQuery(query);

            // Returns a ControllerInfo even when no row has this virtual port; its fields then
            // keep whatever the no-argument constructor sets. If several rows match, the last one
            // read wins.
            ControllerInfo controller = new ControllerInfo();
            while (rs.next()) {
                controller.id = rs.getInt("id");
                controller.ip = rs.getString("ip");
                controller.port = rs.getInt("port");
                controller.portVirtual = rs.getInt("vport");
                controller.isActive = rs.getBoolean("is_active");
            }

            return controller;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public EventNotificationParameters getEventTypeParametersById(int id) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id = " + id + ";";
            rs = statement.executeQuery(query);
            // Returns null when no row has this id. Otherwise all columns of the row, including
            // the two notification flags, are copied into the result.
            EventNotificationParameters eventNotificationParameters = null;
            if (rs.next()) {
                eventNotificationParameters = new EventNotificationParameters();
                eventNotificationParameters.setId(rs.getInt("id"));
                eventNotificationParameters.setName(rs.getString("name"));
                eventNotificationParameters.setEmailSubject(rs.getString("email_subject"));
                eventNotificationParameters.setMessageTemplate(rs.getString("message_template"));
                eventNotificationParameters.setAlarmEmailAddresses(rs.getString("alarm_email_addresses"));
                eventNotificationParameters.setAlarmPhoneNumbers(rs.getString("alarm_phone_numbers"));
                eventNotificationParameters.setEmailNotificationEnabled(rs.getBoolean("email_notifications_enabled"));
                eventNotificationParameters.setSmsNotificationEnabled(rs.getBoolean("sms_notifications_enabled"));
            }

            return eventNotificationParameters;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public List<EventNotificationParameters> getAllEventTypeParameters() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            // The list follows H2's result order because the query has no ORDER BY; on a fresh
            // database it holds the four seeded event types.
            String query = "SELECT * FROM " + tableEventNotificationParametersName + ";";
            rs = statement.executeQuery(query);

            List<EventNotificationParameters> params = new ArrayList<>();
            while (rs.next()) {
                EventNotificationParameters eventNotificationParameters = new EventNotificationParameters();
                eventNotificationParameters.setId(rs.getInt("id"));
                eventNotificationParameters.setName(rs.getString("name"));
                eventNotificationParameters.setEmailSubject(rs.getString("email_subject"));
                eventNotificationParameters.setMessageTemplate(rs.getString("message_template"));
                eventNotificationParameters.setAlarmEmailAddresses(rs.getString("alarm_email_addresses"));
                eventNotificationParameters.setAlarmPhoneNumbers(rs.getString("alarm_phone_numbers"));
                eventNotificationParameters.setEmailNotificationEnabled(rs.getBoolean("email_notifications_enabled"));
                eventNotificationParameters.setSmsNotificationEnabled(rs.getBoolean("sms_notifications_enabled"));
                params.add(eventNotificationParameters);
            }

            return params;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void updateEventNotificationParameters(EventNotificationParameters parameters) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();

            String emailSubject = parameters.getEmailSubject();
            String messageTemplate = parameters.getMessageTemplate();
            String alarmPhoneNumbers = parameters.getAlarmPhoneNumbers();
            String alarmEmailAddresses = parameters.getAlarmEmailAddresses();
            // Null, or the literal text "null", is stored as an empty string, so a column that was
            // NULL becomes "" after the first save. The name column is never updated, and an id
            // that matches no row changes nothing.
            emailSubject = emailSubject == null || emailSubject.equals("null") ? "" : emailSubject;
            messageTemplate = messageTemplate == null || messageTemplate.equals("null") ? "" : messageTemplate;
            alarmPhoneNumbers = alarmPhoneNumbers == null || alarmPhoneNumbers.equals("null") ? "" : alarmPhoneNumbers;
            alarmEmailAddresses = alarmEmailAddresses == null || alarmEmailAddresses.equals("null") ? "" : alarmEmailAddresses;

            String sql = "UPDATE " + tableEventNotificationParametersName + " SET " +
                    "(" +
                    "email_subject, " +
                    "message_template, " +
                    "alarm_phone_numbers, " +
                    "alarm_email_addresses, " +
                    "email_notifications_enabled, " +
                    "sms_notifications_enabled" +
                    ") = " +
                    "(?, ?, ?, ?, ?, ?) " +
                    "WHERE id = ?;";

            statement = connection.prepareStatement(sql);
            statement.setString(1, emailSubject);
            statement.setString(2, messageTemplate);
            statement.setString(3, alarmPhoneNumbers);
            statement.setString(4, alarmEmailAddresses);
            statement.setObject(5, parameters.getEmailNotificationEnabled());
            statement.setObject(6, parameters.getSmsNotificationEnabled());
            statement.setObject(7, parameters.getId());
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Returns the port following the highest used virtual port (28000 if none is used).
     * If the highest used port has reached 65535, returns the port following the first
     * used port whose next port is free, for example:
     * occupied ports [1, 2, 3, 4, 6, 7] give 5.
     * @return int - free port
     * */
    public int getNextFreeVirtualPort() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT MAX(VPORT) as VPORT FROM " + tableControllersName + ";";
            rs = statement.executeQuery(query);
            // On an empty table MAX returns SQL NULL, getInt turns that into 0, and 0 is replaced
            // by 27999, so the method returns 28000. With a highest port of 28005 it returns
            // 28006.
            int defaultPortMinusOne = 28000 - 1;
            int port = 0;
            if (rs.next()) {
                port = rs.getInt("VPORT");
            }

            if (port == 0) {
                port = defaultPortMinusOne;
            }

            if (port >= 65535) {
                query = "SELECT VPORT FROM " + tableControllersName + " ORDER BY VPORT ASC;";
                // Running a new query on the same Statement closes its previous ResultSet, which
                // is why rs can be reassigned here and the finally block only closes the latest
                // one.
                rs = statement.executeQuery(query);
                List<Integer> ports = new ArrayList<>();
                while (rs.next()) {
                    ports.add(rs.getInt("VPORT"));
                }

                // The scan stops at the first pair of sorted ports that are not consecutive and
                // returns the lower port plus one. If the sorted list has no gap, port keeps the
                // maximum and the method returns that maximum plus one.
                for (int i = 0; i < ports.size() - 1; i++) {
                    int currentPort = ports.get(i);
                    if (ports.get(i + 1) != currentPort + 1) {
                        port = currentPort;
                        break;
                    }
                }
            }

            return port + 1;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Checks if email notifications is enabled.
     *
     * @param eventTypeId - id of the event we check for.
     * @return true if email notifications is enabled for the event type, else false.
     * */
    public boolean emailNotificationsEnabled(long eventTypeId) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id=" + eventTypeId + ";";
            rs = statement.executeQuery(query);
            // An event type id with no row reads as disabled rather than raising an error.
            if (!rs.next())
                return false;
            return rs.getBoolean("email_notifications_enabled");
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    /**
     * Checks if sms notifications is enabled.
     *
     * @param eventTypeId - id of the event we check for.
     * @return true if sms notifications is enabled for the event type, else false.
     * */
    public boolean smsNotificationsEnabled(long eventTypeId) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT * FROM " + tableEventNotificationParametersName + " WHERE id=" + eventTypeId + ";";
            rs = statement.executeQuery(query);
            // An event type id with no row reads as disabled, just as in
            // emailNotificationsEnabled.
            if (!rs.next())
                return false;
            return rs.getBoolean("sms_notifications_enabled");
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public void updateMustInitializeFireAlarmInAllAreaControllers(boolean value) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            // Updates every row of the settings table. The table normally holds only the single
            // seeded row; if it is empty, nothing is stored and the getter keeps returning false.
            String sql = "UPDATE " + tableSoftwareSettingsName + " SET " +
                    "initialize_fire_alarm_in_area = (?);";
            statement = connection.prepareStatement(sql);
            statement.setBoolean(1, value);
            statement.executeUpdate();
        } finally {
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

    public boolean getMustInitializeFireAlarmInAllAreaControllers() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            JdbcConnectionPool jdbcConnectionPool = getConnectionPool();
            connection = jdbcConnectionPool.getConnection();
            statement = connection.createStatement();
            String query = "SELECT initialize_fire_alarm_in_area FROM " + tableSoftwareSettingsName + ";";
            rs = statement.executeQuery(query);
            // Reads the first row only, and an empty table reads as false even though the column
            // default and the seed value are TRUE.
            if (!rs.next())
                return false;
            return rs.getBoolean("initialize_fire_alarm_in_area");
        } finally {
            DBUtil.close(rs);
            DBUtil.close(statement);
            DBUtil.close(connection);
        }
    }

}
