package com.microsoft.sqlserver.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the MS SQL Server JDBC driver: no SQL Server runs here. It takes the
 * {@code jdbc:sqlserver://host[:port];databaseName=X;...} URLs the server builds and opens the H2
 * database named X in the folder given by the system property {@code mssql.standin.dir} (default
 * {@code mssql-standin} under the user's home), in MSSQLServer mode with the default schema
 * {@code dbo}. Host, port and credentials are not checked. A database that was never created (see
 * {@link standin.CreateDesktopDatabase}) is refused, as a real server refuses an unknown database.
 * So is one whose file has been moved away, even while it is open: that is how the database "goes
 * away" for a try (move {@code NAME.mv.db} away and back).
 */
public class SQLServerDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The folder that holds the stand-in's databases. */
    public static String databaseFolder() {
        return System.getProperty("mssql.standin.dir",
                System.getProperty("user.home") + File.separator + "mssql-standin");
    }

    /** The H2 URL of the database named {@code name}. */
    public static String h2Url(String name) {
        return "jdbc:h2:" + databaseFolder() + File.separator + name
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = null;
        for (String part : url.substring(PREFIX.length()).split(";")) {
            if (part.toLowerCase().startsWith("databasename=")) {
                name = part.substring("databaseName=".length());
            }
        }
        if (name == null || name.isEmpty()) {
            throw new SQLException("Cannot open database: no databaseName given");
        }
        try {
            if (!new File(databaseFolder(), name + ".mv.db").exists()) {
                throw new SQLException("Database file not found");
            }
            return DriverManager.getConnection(h2Url(name) + ";IFEXISTS=TRUE;SCHEMA=dbo", "sa", "");
        } catch (SQLException e) {
            throw new SQLException("Cannot open database \"" + name + "\" requested by the login.", e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
