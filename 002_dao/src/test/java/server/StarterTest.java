/*
 * Starts the server through TestServer and checks what a first start leaves behind: the config.txt
 * values, and the default users, roles, event type parameters and desktop database entries over
 * RMI. It also checks that repeated calls keep the number of H2 sessions bounded and that a web
 * console answers on port 8082.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

import rmi.RemoteService;

public class StarterTest {

    @Test
    public void startCreatesConfigAndServesRmiWithDefaultRows() throws Exception {
        RemoteService service = TestServer.start();

        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("config.txt")) {
            config.load(in);
        }
        assertEquals("1", config.getProperty("web"));
        assertEquals("8088", config.getProperty("port"));

        // A fresh setup has no valid licence, while admin logs in with the hashCode of the
        // password admin.
        assertFalse(service.isLicenseValid());
        assertTrue(service.getAllUsers().contains("admin"));
        assertTrue(service.isAuth("admin", "admin".hashCode()));
        assertEquals(2, service.getAllRoles().size());
        assertEquals(4, service.getAllEventTypeParameters().size());
        assertEquals(2, service.getDesktopApplicationDatabases().size());

        // the calls reuse the connections to the server's database
        for (int i = 0; i < 20; i++) {
            service.getAllUsers();
        }
        // The session count is read straight from the server's H2 file; 20 calls leaving at most
        // 11 sessions shows connections are reused rather than one opened per call.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + System.getProperty("user.home") + File.separator
                + ".partizan_acm" + File.separator + "db_controllers", "sa", "");
                ResultSet sessions = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            sessions.next();
            assertTrue(sessions.getInt(1) <= 11);
        }

        HttpURLConnection console = (HttpURLConnection) new URL("http://127.0.0.1:8082/").openConnection();
        assertEquals(200, console.getResponseCode());
    }
}
