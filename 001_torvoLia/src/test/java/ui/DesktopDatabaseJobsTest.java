/*
 * Exercises the desktop application's database through the screens: database settings, loss of the
 * database, the employee list and employee settings, notification doors and controller names. The
 * class setup connects the server to a freshly named database whose controller ports are 28800
 * plus ControlID, plus one extra controller at another host. Tests log in, open windows by their
 * buttons and find rows by their Name property. Tests that change shared state put it back in
 * finally, by restoring the stored database settings or by removing the controllers they added.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.vaadin.data.Container;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.Window;

import dataType.ControllerInfo;

import entity.configuratorDB.DesktopApplicationDB;
import entity.configuratorDB.SQLServerAuthenticationMethod;
import entity.desktopApplicationDB.TDoor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import rmi.RemoteService;
import server.TestDesktopDatabase;
import server.TestDevice;
import standin.CreateDesktopDatabase;
import torvoLia.EmployeeListWindow;
import torvoLia.EmployeeSettingsWindow;
import torvoLia.ErrorWindow;
import torvoLia.NotificationSettingsWindow;
import torvoLia.SoftwareSettingsWindow;
import torvoLia.notificationSettingsTabs.DoorsTab;
import torvoLia.softwareSettingsTabs.DatabaseSettingsLayout;

/**
 * The desktop application's database through the screens, against the MS SQL Server stand-in
 * with its sample rows. Virtual ports 28800..28899 belong to this class.
 */
public class DesktopDatabaseJobsTest {

    /**
     * Unique per run so each run gets its own database; the lost-database test moves the file of
     * this name away.
     */
    private static final String NAME = "DesktopDatabaseJobsTest" + System.currentTimeMillis();
    private static RemoteService service;
    private LoginUI ui;

    @BeforeClass
    public static void connectDesktopDatabase() throws Exception {
        // The port of Sports hall is 28803, and 28800 + ControlID makes that ControlID 3; the
        // inserted row at another host shares it.
        service = TestUi.server(true);
        // ControlID 0, at another host, has the virtual port of Sports hall (127.0.0.1) too.
        TestDesktopDatabase.connect(service, NAME, "UPDATE TControl SET Port = 28800 + ControlID",
                "INSERT INTO TControl (ControlID, Name, IP, Port, AreaID) VALUES (0, 'Elsewhere', '10.255.255.1', 28803, 1)");
    }


    private static void removeControllers() throws Exception {
        for (ControllerInfo c : service.getAllControllersFromCore()) {
            // Only this class's range is removed.
            if (c.portVirtual >= 28800 && c.portVirtual < 28900) {
                service.removeController(c.id);
            }
        }
    }

    private static String name(int virtualPort) throws Exception {
        // Optional.get throws when no controller has the port, which fails the calling test.
        return service.getAllControllersFromCoreWithNames().stream().filter(c -> c.portVirtual == virtualPort)
                .findFirst().get().name;
    }

    private <T> T window(Class<T> type) {
        return type.cast(TestUi.findAll(ui, Window.class, type::isInstance).get(0));
    }

    private static Object item(Container container, String name) {
        for (Object id : container.getItemIds()) {
            // Matched on the Name property; null when no item carries the name.
            if (name.equals(container.getItem(id).getItemProperty("Name").getValue())) {
                return id;
            }
        }
        return null;
    }

    private EmployeeListWindow employees() throws Exception {
        TestUi.find(ui, Button.class, "Students").click();
        EmployeeListWindow list = window(EmployeeListWindow.class);
        Container tree = list.table.getContainerDataSource();
        // The list fills after the window opens; the sample data gives ten items, departments and
        // employees together, and waiting for all of them keeps later lookups from missing rows.
        TestUi.waitFor(ui, () -> tree.size() == 10);
        return list;
    }

    private EmployeeSettingsWindow settings(EmployeeListWindow list, String name) throws Exception {
        Container container = list.table.getContainerDataSource();
        ((Button) container.getItem(item(container, name)).getItemProperty("Settings").getValue()).click();
        EmployeeSettingsWindow window = window(EmployeeSettingsWindow.class);
        TextField emails = TestUi.find(window, TextField.class, "E-mail addresses (comma-separated):");
        // the loader replaces the empty default with the stored value, NULL included
        TestUi.waitFor(ui, () -> emails.getValue() == null || !emails.getValue().isEmpty());
        return window;
    }

    private static CheckBox box(EmployeeSettingsWindow window, String event, String method) {
        Table table = TestUi.find(window, Table.class, "Notifications");
        for (Object id : table.getItemIds()) {
            if (event.equals(table.getItem(id).getItemProperty("Event type").getValue())) {
                // The cell in the method's column holds the CheckBox itself; null when no row has
                // that event type.
                return (CheckBox) table.getItem(id).getItemProperty(method).getValue();
            }
        }
        return null;
    }

    private static void authentication(ComboBox box, String name) {
        for (Object method : box.getItemIds()) {
            // With no method of that name the box keeps its value.
            if (((SQLServerAuthenticationMethod) method).getName().equals(name)) {
                box.setValue(method);
            }
        }
    }

    private static DesktopApplicationDB sqlServer() throws Exception {
        // The MS SQL Server entry holds the stored connection settings; get fails if the entry is
        // absent.
        return service.getDesktopApplicationDatabases().stream().filter(db -> db.getRdbmsName().equals("MS SQL Server"))
                .findFirst().get();
    }

    private TwinColSelect doors() throws Exception {
        TestUi.find(ui, Button.class, "Notification settings").click();
        TwinColSelect select = TestUi.findAll(window(NotificationSettingsWindow.class), TwinColSelect.class, s -> true).get(0);
        // The running controllers have four doors between them, and the select fills after the
        // window opens.
        TestUi.waitFor(ui, () -> select.size() == 4);
        return select;
    }

    private static Set<String> names(Object doors) {
        Set<String> names = new HashSet<>();
        for (Object door : (Set<?>) doors) {
            // The value is a Set of TDoor items; only door names are compared.
            names.add(((TDoor) door).getDoorName());
        }
        return names;
    }

    @Test
    public void databaseSettingsShowTheStoredOnesTestThemAndConnect() throws Exception {
        // Kept to be restored in finally, since Connect switches the server's database.
        DesktopApplicationDB stored = sqlServer();
        String other = NAME + "Other";
        // A second database with the sample rows, under another name.
        CreateDesktopDatabase.main(new String[] {other});
        ui = TestUi.login("admin", "admin");
        try {
            // the authentication methods cannot be loaded: the form is still built
            try (AutoCloseable down = TestUi.unreachable("getSQLServerAuthenticationMethods")) {
                TestUi.find(ui, Button.class, "Software settings").click();
                // Both loads that need the methods fail with one notification each, yet the
                // Connect button is still built.
                assertEquals(Arrays.asList("Error loading data", "Error loading data"), TestUi.notifications(ui));
                TestUi.find(window(SoftwareSettingsWindow.class), Button.class, "Connect");
                window(SoftwareSettingsWindow.class).close();
            }
            TestUi.find(ui, Button.class, "Software settings").click();
            DatabaseSettingsLayout layout = TestUi.findAll(ui, DatabaseSettingsLayout.class, l -> true).get(0);
            TextField ip = TestUi.find(layout, TextField.class, "IP address:");
            TextField database = TestUi.find(layout, TextField.class, "Database name:");
            // The form shows the stored settings: local host, port 1433, this class's database and
            // login sa.
            assertEquals(Arrays.asList("127.0.0.1", "1433", NAME, "sa"), Arrays.asList(ip.getValue(),
                    TestUi.find(layout, TextField.class, "Port:").getValue(), database.getValue(),
                    TestUi.find(layout, TextField.class, "Login:").getValue()));
            ComboBox method = TestUi.find(layout, ComboBox.class, "Authentication:");
            authentication(method, "Windows Authentication");
            // Windows Authentication turns the login field off.
            assertFalse(TestUi.find(layout, TextField.class, "Login:").isEnabled());
            authentication(method, "SQL Server Authentication");

            database.setValue("NoSuchDatabase");
            TestUi.find(layout, Button.class, "Test connection").click();
            assertEquals(Collections.singletonList("Cannot connect to the database"), TestUi.notifications(ui));
            database.setValue(other);
            TestUi.find(layout, Button.class, "Test connection").click();
            assertEquals(Collections.singletonList("Connected to the database successfully"), TestUi.notifications(ui));
            ip.setValue("300.1.1.1");
            TestUi.find(layout, Button.class, "Connect").click();
            assertEquals(Collections.singletonList("Please correct the invalid fields"), TestUi.notifications(ui));
            // The invalid IP stops Connect before the server switches, so 28001 is still unknown
            // in this class's database.
            assertFalse(service.controllerExistsInDesktopApplicationDB(28001));

            ip.setValue("127.0.0.1");
            TestUi.find(layout, Button.class, "Connect").click();
            assertEquals(Collections.singletonList("Connected to the database successfully"), TestUi.notifications(ui));
            // After Connect the server uses other, whose ports the class setup did not renumber,
            // so 28001 is found there.
            assertTrue(service.controllerExistsInDesktopApplicationDB(28001));
            DesktopApplicationDB selected = sqlServer();
            assertTrue(selected.isSelected());
            assertEquals(other, selected.getDatabaseName());
        } finally {
            // Puts the class's database back for the other tests.
            service.updateDesktopApplicationDBInfo(stored);
        }
    }

    @Test
    public void lostDatabaseShowsTheErrorWindowUntilItIsBack() throws Exception {
        ui = TestUi.login("admin", "admin");
        File file = new File(SQLServerDriver.databaseFolder(), NAME + ".mv.db");
        File away = new File(SQLServerDriver.databaseFolder(), NAME + ".away");
        // renameTo returns false when the move fails, which fails the test before anything waits.
        assertTrue(file.renameTo(away));
        try {
            TestUi.waitFor(ui, () -> !TestUi.findAll(ui, ErrorWindow.class, w -> true).isEmpty());
            // The error window is placed on screen, at x 0 or more.
            assertTrue(TestUi.findAll(ui, ErrorWindow.class, w -> true).get(0).getPositionX() >= 0);
        } finally {
            // Restored in finally so a failed wait does not leave the database gone.
            away.renameTo(file);
        }
        // Once the file is back, the error window closes by itself.
        TestUi.waitFor(ui, () -> TestUi.findAll(ui, ErrorWindow.class, w -> true).isEmpty());
    }

    @Test
    public void employeeListShowsDepartmentsWithTheirEmployeesAndThoseWithoutOne() throws Exception {
        ui = TestUi.login("admin", "admin");
        Container.Hierarchical tree = (Container.Hierarchical) employees().table.getContainerDataSource();
        Object school = item(tree, "Primary school");
        Object anna = item(tree, "Anna");
        // Departments without a parent and employees without a department are both roots.
        assertTrue(tree.isRoot(school) && tree.isRoot(item(tree, "Teachers")));
        assertEquals(school, tree.getParent(item(tree, "Class 1B")));
        // Anna hangs under her class, Class 1A.
        assertEquals(item(tree, "Class 1A"), tree.getParent(anna));
        assertEquals("100001", tree.getItem(anna).getItemProperty("Card number").getValue());
        assertEquals("Berzina", tree.getItem(anna).getItemProperty("Surname").getValue());
        assertTrue(tree.isRoot(item(tree, "Marta")) && tree.isRoot(item(tree, "Karlis")));
    }

    @Test
    public void employeeSettingsAreStoredAndShownAgainButNotWhenInvalid() throws Exception {
        ui = TestUi.login("admin", "admin");
        EmployeeListWindow list = employees();
        // Liga's addresses and numbers are NULL: shown as empty fields, not as "null"
        EmployeeSettingsWindow liga = settings(list, "Liga");
        for (String caption : Arrays.asList("E-mail addresses (comma-separated):", "Phone numbers (comma-separated):")) {
            TextField field = TestUi.find(liga, TextField.class, caption);
            // A NULL value may leave the field null, in which case its null representation is what
            // shows; either way it must read as empty.
            assertEquals("", field.getValue() == null ? field.getNullRepresentation() : field.getValue());
        }
        liga.close();
        EmployeeSettingsWindow window = settings(list, "Janis");
        assertEquals("+37120000002", TestUi.find(window, TextField.class, "Phone numbers (comma-separated):").getValue());
        assertTrue(TestUi.find(window, CheckBox.class, "Notifications enabled").getValue());
        TestUi.find(window, TextField.class, "E-mail addresses (comma-separated):").setValue("a@example.com,b@example.com");
        TestUi.find(window, TextField.class, "Phone numbers (comma-separated):").setValue("+37120000022");
        TestUi.find(window, CheckBox.class, "Notifications enabled").setValue(false);
        box(window, "Entrance", "E-mail").setValue(true);
        box(window, "Exit", "SMS").setValue(true);
        window.btSave.click();
        assertEquals(Collections.singletonList("Notification settings saved"), TestUi.notifications(ui));

        window = settings(list, "Janis");
        assertEquals("a@example.com,b@example.com", TestUi.find(window, TextField.class, "E-mail addresses (comma-separated):").getValue());
        assertEquals("+37120000022", TestUi.find(window, TextField.class, "Phone numbers (comma-separated):").getValue());
        assertFalse(TestUi.find(window, CheckBox.class, "Notifications enabled").getValue());
        // The order is Entrance E-mail, Entrance SMS, Exit E-mail, Exit SMS, and only the two
        // boxes set above are true.
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(box(window, "Entrance", "E-mail").getValue(),
                box(window, "Entrance", "SMS").getValue(), box(window, "Exit", "E-mail").getValue(), box(window, "Exit", "SMS").getValue()));

        TestUi.find(window, TextField.class, "E-mail addresses (comma-separated):").setValue("not an address");
        window.btSave.click();
        assertEquals(Collections.singletonList("Please correct the invalid fields"), TestUi.notifications(ui));
        // Employee 2 is Janis; the invalid save leaves the addresses stored earlier unchanged.
        assertEquals("a@example.com,b@example.com", service.getEmployeeInfo(2).getParentEmailAddresses());

        // settings the server does not get are reported, and the window stays open
        TestUi.find(window, TextField.class, "E-mail addresses (comma-separated):").setValue("c@example.com");
        try (AutoCloseable down = TestUi.unreachable("saveNotificationSettings")) {
            window.btSave.click();
        }
        assertEquals(Collections.singletonList("Server error. Changes were not saved"), TestUi.notifications(ui));
        // After the failed save the window stays open so the input is not lost.
        assertTrue(ui.getWindows().contains(window));
    }

    @Test
    public void doorsTabListsTheDoorsOfRunningControllersAndStoresWhichNotify() throws Exception {
        // Controllers 1 and 2 of the database are added with no device listening, and the tab
        // lists their doors all the same.
        service.addController(new ControllerInfo("127.0.0.1", TestDevice.freePort(), 28801));
        service.addController(new ControllerInfo("127.0.0.1", TestDevice.freePort(), 28802));
        ui = TestUi.login("admin", "admin");
        try {
            TwinColSelect select = doors();
            // Main door and Corridor are selected at first.
            assertEquals(new HashSet<>(Arrays.asList("Main door", "Corridor")), names(select.getValue()));
            for (Object door : select.getItemIds()) {
                if (((TDoor) door).getDoorName().equals("Back door")) {
                    // The value becomes a set holding only Back door.
                    select.setValue(Collections.singleton(door));
                }
            }
            TestUi.find(TestUi.findAll(ui, DoorsTab.class, t -> true).get(0), Button.class, "OK").click();
            assertEquals(Collections.singletonList("Notification settings saved"), TestUi.notifications(ui));
            window(NotificationSettingsWindow.class).close();
            // Reopening shows only Back door, so the choice was stored.
            assertEquals(Collections.singleton("Back door"), names(doors().getValue()));
        } finally {
            removeControllers();
        }
    }

    @Test
    public void renameIsStoredForTheDesktopControllerOfThisHostAndShownWithTheControllers() throws Exception {
        service.addController(new ControllerInfo("127.0.0.1", TestDevice.freePort(), 28803));
        try {
            assertEquals("Sports hall", name(28803));
            service.changeControllerName(new ControllerInfo("127.0.0.1", 0, 28803), "Gym");
            assertEquals("Gym", name(28803));
            // The row at the other host sharing 28803 keeps its name Elsewhere in area 1.
            assertTrue(service.getAllAreas().stream().filter(a -> a.getId() == 1).findFirst().get().getControllers()
                    .stream().anyMatch(c -> c.getName().equals("Elsewhere")));
        } finally {
            removeControllers();
        }
    }
}
