package standin;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;

/**
 * Part of the MS SQL Server stand-in ({@link SQLServerDriver}): creates the desktop application's
 * database NAME as an H2 database in {@link SQLServerDriver#databaseFolder()}, replacing any old
 * one of that name. The tables, schema {@code dbo} and sample rows come from the script
 * {@code desktop-db.sql} next to this class.
 * <p>
 * Usage: {@code java -cp stubs.jar:h2.jar standin.CreateDesktopDatabase NAME}
 */
public class CreateDesktopDatabase {

    public static void main(String[] args) throws Exception {
        String name = args[0];
        DeleteDbFiles.execute(SQLServerDriver.databaseFolder(), name, true);
        try (Connection connection = DriverManager.getConnection(SQLServerDriver.h2Url(name), "sa", "");
                Reader script = new InputStreamReader(
                        CreateDesktopDatabase.class.getResourceAsStream("desktop-db.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(connection, script);
        }
        System.out.println("Created database " + name + " in " + SQLServerDriver.databaseFolder());
    }
}
