/*
 * Drives the web UI against a running server through the TestUi helpers, covering the license
 * screen, login and logout, and server events on the main page. Each test starts the server, opens
 * a LoginUI and checks the navigator's current view, its labels and its tables, polling with
 * waitFor where the result arrives on another thread.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import connect.RmiConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.junit.Test;

import rmi.RmiEventTransmitter;
import rmi.events.DatabaseConnectionEvent;
import rmi.events.WebLogEvent;

import table.MainControllersTable;
import torvoLia.ErrorWindow;
import ui.view.LicenseView;
import ui.view.LoginView;
import ui.view.MainPage;

public class ConfiguratorJobsTest {

    /**
     * True when any Label's value contains text as a substring, so a message inside longer text
     * still counts.
     */
    private static boolean hasLabel(LoginUI ui, String text) {
        return !TestUi.findAll(ui, Label.class, l -> l.getValue().contains(text)).isEmpty();
    }

    @Test
    public void licenseViewShowsServerIdAndRefusesKeys() throws Exception {
        // After server(false) the UI opens on LicenseView, as asserted below; the plain HTTP
        // request first shows that the page is served on port 8088.
        TestUi.server(false);
        HttpURLConnection page = (HttpURLConnection) new URL("http://localhost:8088/").openConnection();
        assertEquals(200, page.getResponseCode());

        LoginUI ui = TestUi.open();
        assertTrue(ui.getNavigator().getCurrentView() instanceof LicenseView);
        assertFalse(TestUi.find(ui, TextField.class, "Server ID:").getValue().isEmpty());

        TestUi.find(ui, TextField.class, "License key:").setValue("not-a-key");
        TestUi.find(ui, Button.class, "Validate").click();
        assertTrue(hasLabel(ui, "License key is not valid"));
        TestUi.find(ui, TextField.class, "License key:").setValue("");
        TestUi.find(ui, Button.class, "Validate").click();
        // An empty key is refused too, so the view stays LicenseView.
        assertTrue(ui.getNavigator().getCurrentView() instanceof LicenseView);
    }

    @Test
    public void loginOpensMainPageAndLogoutReturns() throws Exception {
        TestUi.server(true);
        // A wrong password keeps LoginView, shows the error, shows no default-credentials hint and
        // clears the password field.
        LoginUI ui = TestUi.login("admin", "wrong");
        assertTrue(ui.getNavigator().getCurrentView() instanceof LoginView);
        assertTrue(hasLabel(ui, "Incorrect login or password!"));
        assertFalse(hasLabel(ui, "admin/admin"));
        assertTrue(TestUi.find(ui, PasswordField.class, "Password:").isEmpty());

        ui = TestUi.login("admin", "admin");
        assertTrue(ui.getNavigator().getCurrentView() instanceof MainPage);
        assertEquals("ROLE_ADMIN", ui.getSession().getAttribute("role"));
        TestUi.find(ui, Button.class, "Logout").click();
        assertTrue(ui.getNavigator().getCurrentView() instanceof LoginView);

        // the controller list cannot be fetched: the page opens, its table gets the columns later
        try (AutoCloseable down = TestUi.unreachable("getAllControllersFromCoreWithNames")) {
            ui = TestUi.login("admin", "admin");
        }
        assertTrue(ui.getNavigator().getCurrentView() instanceof MainPage);
        MainControllersTable main = TestUi.findAll(ui, MainControllersTable.class, t -> true).get(0);
        ((MainPage) ui.getNavigator().getCurrentView()).refreshControllersTables();
        // With the call reachable again, the refresh gives the table its columns, and the first
        // one is headed Name.
        assertEquals("Name", main.getColumnHeader(main.getVisibleColumns()[0]));
    }

    @Test
    public void serverEventsReachMainPage() throws Exception {
        TestUi.server(true);
        LoginUI ui = TestUi.login("admin", "admin");
        // The event log is the first Table that is not a MainControllersTable; its size before the
        // events is the baseline.
        Table log = TestUi.findAll(ui, Table.class, t -> !(t instanceof table.MainControllersTable)).get(0);
        int rows = log.size();
        // The connection is created before any event is added, because it receives the events and
        // hands them on to the UIs.
        RmiConnection.getInstance();
        RmiEventTransmitter.getInstance().addEvent(new WebLogEvent(new Date(), "door opened"));
        RmiEventTransmitter.getInstance().addEvent(new DatabaseConnectionEvent(DatabaseConnectionEvent.Type.DISCONNECTED));
        // The log event adds exactly one row and DISCONNECTED opens an ErrorWindow; both are
        // polled because events reach the UI on another thread.
        TestUi.waitFor(ui, () -> log.size() == rows + 1 && !TestUi.findAll(ui, ErrorWindow.class, w -> true).isEmpty());
        RmiEventTransmitter.getInstance().addEvent(new DatabaseConnectionEvent(DatabaseConnectionEvent.Type.CONNECTED));
        // CONNECTED closes the ErrorWindow again.
        TestUi.waitFor(ui, () -> TestUi.findAll(ui, ErrorWindow.class, w -> true).isEmpty());
    }

}
