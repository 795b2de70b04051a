package server;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import databaseEnums.AvailableDatabases;

import entity.configuratorDB.DesktopApplicationDB;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import rmi.RemoteService;
import standin.CreateDesktopDatabase;

/**
 * Creates a desktop application database with the stand-in's sample rows, changes them with the
 * given SQL and connects the server to it as the database settings screen does.
 */
public class TestDesktopDatabase {

    public static void connect(RemoteService service, String name, String... sql) throws Exception {
        CreateDesktopDatabase.main(new String[] {name});
        try (Connection connection = new SQLServerDriver().connect("jdbc:sqlserver://127.0.0.1;databaseName=" + name,
                new Properties()); Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.executeUpdate(s);
            }
        }
        DesktopApplicationDB db = new DesktopApplicationDB();
        db.setRdbmsName(AvailableDatabases.MS_SQL_SERVER.getName());
        db.setDbServerIp("127.0.0.1");
        db.setDbServerPort(1433);
        db.setDatabaseName(name);
        db.setSqlServerAuthenticationMethodId(2);
        db.setDbUserName("sa");
        db.setDbUserPassword("");
        service.updateDesktopApplicationDBInfo(db);
    }
}
