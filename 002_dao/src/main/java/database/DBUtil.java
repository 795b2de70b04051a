/*
 * Called in finally blocks in the order result set, statement, connection, as MSAccessUpdatingTool
 * does. Each overload logs and swallows the SQLException from close, so one failing close never
 * skips the later ones or hides the exception from the try block.
 */
package database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Quiet closing of JDBC resources in finally blocks: null is ignored and a failure is only logged.
 */
public class DBUtil {

    private static final Logger logger = Logger.getLogger(DBUtil.class);

    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // Logged at error level with an empty message; the stack trace carries the detail.
                logger.error("", e);
            }
        }
    }

    public static void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.error("", e);
            }
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error("", e);
            }
        }
    }
}
