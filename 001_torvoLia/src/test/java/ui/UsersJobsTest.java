/*
 * Tests the user screens and the language settings of the web configurator. Each test drives a
 * live LoginUI, reached through TestUi.login, and finds buttons, fields, windows and tables by
 * caption or type. It then checks the result twice: on screen and through the RmiConnection. The
 * users list records each login a test creates, and the @After method deletes those logins, so the
 * tests share only the admin account. The last test reads the property bundles directly and needs
 * no screen.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import connect.RmiConnection;

import entity.configuratorDB.Role;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torvoLia.ConfirmWindow;
import torvoLia.SoftwareSettingsWindow;
import torvoLia.UsersWindow;
import ui.view.LoginView;
import ui.view.MainPage;

/**
 * The users of the configurator (Users window, add, edit, delete, roles) and its languages.
 */
public class UsersJobsTest {

    /**
     * Language stored for users added through addUser, and the first entry the language box must
     * list.
     */
    private static final Locale EN = new Locale("en", "US");

    private RmiConnection rmi;
    /**
     * Logins to delete after the test, recorded before they are created so that a test failing
     * midway still gets cleaned up.
     */
    private final List<String> users = new ArrayList<>();

    @Before
    public void start() throws Exception {
        TestUi.server(true);
        rmi = RmiConnection.getInstance();
    }

    /**
     * Removes only logins that exist, since a test can fail after listing a login but before
     * creating it.
     */
    @After
    public void removeUsers() throws Exception {
        for (String user : users) {
            if (rmi.userExists(user)) {
                rmi.removeUser(user);
            }
        }
    }

    /**
     * In these tests role id 2 yields ROLE_USER, as setUserRoleAndAuthWithoutScreen checks, while
     * 1 is used for an account that sees the admin buttons.
     */
    private void addUser(String login, String password, int roleId) throws Exception {
        users.add(login);
        rmi.addUser(login, password, roleId, EN);
    }

    /**
     * Opens the Users window and takes its first table; this assumes only one UsersWindow is open.
     */
    private static Table usersTable(LoginUI ui) {
        TestUi.find(ui, Button.class, "Users").click();
        UsersWindow window = TestUi.findAll(ui, UsersWindow.class, w -> true).get(0);
        return TestUi.findAll(window, Table.class, t -> true).get(0);
    }

    /**
     * Reads the User property of each row in the table's item order, so the result can be compared
     * with an ordered list.
     */
    private static List<Object> logins(Table table) {
        List<Object> logins = new ArrayList<>();
        for (Object id : table.getItemIds()) {
            logins.add(table.getItem(id).getItemProperty("User").getValue());
        }
        return logins;
    }

    /** Clicks the Edit or Delete button in the row of the login. */
    private static void clickRow(Table table, String login, String column) {
        // The cell is built through the column's generator for the matching item id, and the
        // result is cast to Button, so the named column must generate buttons.
        for (Object id : table.getItemIds()) {
            if (login.equals(table.getItem(id).getItemProperty("User").getValue())) {
                ((Button) table.getColumnGenerator(column).generateCell(table, id, column)).click();
                return;
            }
        }
        // An unknown login fails the test instead of passing silently.
        throw new AssertionError("No row " + login);
    }

    /**
     * A null login leaves the Login field untouched, for the edit window and for retries that keep
     * the login typed before.
     */
    private static void type(LoginUI ui, String login, String password, String repeat) {
        if (login != null) {
            TestUi.find(ui, TextField.class, "Login:").setValue(login);
        }
        TestUi.find(ui, PasswordField.class, "Password:").setValue(password);
        TestUi.find(ui, PasswordField.class, "Repeat password:").setValue(repeat);
    }

    @Test
    public void userListShowsEveryStoredLogin() throws Exception {
        addUser("list_one", "secret1", 2);
        addUser("list_two", "secret2", 1);
        Table table = usersTable(TestUi.login("admin", "admin"));
        assertEquals(rmi.getAllUser(), logins(table));
        assertTrue(logins(table).containsAll(Arrays.asList("admin", "list_one", "list_two")));
    }

    @Test
    public void addUserValidatesAndCreatesUserWhoCanLogIn() throws Exception {
        // Listed up front because this user is created through the screen, not through addUser.
        users.add("add_user");
        LoginUI ui = TestUi.login("admin", "admin");
        Table table = usersTable(ui);
        TestUi.find(ui, Button.class, "New user").click();
        // The result is ignored; the call comes before the clicks, so the next assertion compares
        // only the notifications those clicks raise.
        TestUi.notifications(ui);
        // Validation is checked in turn: an empty login, a 3-character password against the
        // 5-character minimum, and then a mismatched repeat. None of them may create the user.
        type(ui, "", "secret1", "secret1");
        TestUi.find(ui, Button.class, "OK").click();
        assertEquals(Arrays.asList("The login must be 1 to 50 characters long"), TestUi.notifications(ui));
        type(ui, "add_user", "abc", "abc");
        TestUi.find(ui, Button.class, "OK").click();
        assertEquals(Arrays.asList("The password must be at least 5 characters long"), TestUi.notifications(ui));
        // The null keeps the login add_user typed two steps earlier.
        type(ui, null, "secret1", "secret2");
        TestUi.find(ui, Button.class, "OK").click();
        assertEquals(Arrays.asList("Repeat password"), TestUi.notifications(ui));
        assertFalse(rmi.userExists("add_user"));

        ComboBox roles = TestUi.find(ui, ComboBox.class, "Role:");
        // The role is picked by its name, not its id, among the Role items of the box.
        roles.setValue(roles.getItemIds().stream().filter(r -> "ROLE_USER".equals(((Role) r).getName())).findFirst().get());
        type(ui, null, "secret1", "secret1");
        TestUi.find(ui, Button.class, "OK").click();
        assertEquals(Arrays.asList("User created"), TestUi.notifications(ui));
        // The same table object already shows the new login without being reopened.
        assertTrue(logins(table).contains("add_user"));

        TestUi.find(ui, Button.class, "New user").click();
        type(ui, "add_user", "other1", "other1");
        TestUi.find(ui, Button.class, "OK").click();
        assertEquals(Arrays.asList("A user with this login already exists"), TestUi.notifications(ui));

        // A second, separate LoginUI, so the new account's role comes from its own session.
        LoginUI added = TestUi.login("add_user", "secret1");
        assertTrue(added.getNavigator().getCurrentView() instanceof MainPage);
        assertEquals("ROLE_USER", added.getSession().getAttribute("role"));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        addUser("pw_user", "oldpass", 2);
        LoginUI ui = TestUi.login("admin", "admin");
        clickRow(usersTable(ui), "pw_user", "Edit");
        TestUi.notifications(ui);
        type(ui, null, "newpass", "newpas2");
        // The edit window's button is captioned Ok, unlike OK in the new-user window.
        TestUi.find(ui, Button.class, "Ok").click();
        assertEquals(Arrays.asList("Passwords do not match"), TestUi.notifications(ui));
        type(ui, null, "newpass", "newpass");
        TestUi.find(ui, Button.class, "Ok").click();
        assertEquals(Arrays.asList("Settings changed successfully"), TestUi.notifications(ui));

        assertTrue(TestUi.login("pw_user", "newpass").getNavigator().getCurrentView() instanceof MainPage);
        // After the change, the old password leaves the UI on the login view.
        assertTrue(TestUi.login("pw_user", "oldpass").getNavigator().getCurrentView() instanceof LoginView);
    }

    /**
     * Deleting oneself is refused outright, No keeps the user, and Yes removes it from the
     * database and the table and closes the confirmation.
     */
    @Test
    public void deleteAsksFirstAndNoKeepsTheUser() throws Exception {
        addUser("del_user", "secret1", 2);
        LoginUI ui = TestUi.login("admin", "admin");
        Table table = usersTable(ui);
        TestUi.notifications(ui);
        clickRow(table, "admin", "Delete");
        assertEquals(Arrays.asList("You cannot delete yourself"), TestUi.notifications(ui));

        clickRow(table, "del_user", "Delete");
        // Takes the first open ConfirmWindow, which is the one opened by the click above.
        TestUi.findAll(ui, ConfirmWindow.class, w -> true).get(0).btNo.click();
        assertTrue(rmi.userExists("del_user"));
        assertTrue(logins(table).contains("del_user"));

        clickRow(table, "del_user", "Delete");
        TestUi.findAll(ui, ConfirmWindow.class, w -> true).get(0).btYes.click();
        assertEquals(Arrays.asList("User deleted"), TestUi.notifications(ui));
        assertFalse(rmi.userExists("del_user"));
        assertFalse(logins(table).contains("del_user"));
        // After Yes, no ConfirmWindow remains open.
        assertTrue(TestUi.findAll(ui, ConfirmWindow.class, w -> true).isEmpty());
    }

    @Test
    public void plainUserSeesNoAdminButtons() throws Exception {
        addUser("plain_user", "secret1", 2);
        LoginUI ui = TestUi.login("plain_user", "secret1");
        assertTrue(ui.getNavigator().getCurrentView() instanceof MainPage);
        List<String> captions = new ArrayList<>();
        TestUi.findAll(ui, Button.class, b -> true).forEach(b -> captions.add(b.getCaption()));
        // A ROLE_USER account gets exactly these two buttons, in this order.
        assertEquals(Arrays.asList("Students", "Logout"), captions);
    }

    @Test
    public void setUserRoleAndAuthWithoutScreen() throws Exception {
        addUser("rmi_user", "secret1", 2);
        // auth must reject both a wrong password and an unknown login.
        assertTrue(rmi.auth("rmi_user", "secret1"));
        assertFalse(rmi.auth("rmi_user", "secret2"));
        assertFalse(rmi.auth("nobody_here", "secret1"));

        // ROLE_ADMIN is found by name among all roles, so its id need not be known.
        Role admin = rmi.getAllRoles().stream().filter(r -> "ROLE_ADMIN".equals(r.getName())).findFirst().get();
        assertEquals("ROLE_USER", rmi.getUserRole("rmi_user", "secret1").getName());
        rmi.setUserRole("rmi_user", admin);
        assertEquals("ROLE_ADMIN", rmi.getUserRole("rmi_user", "secret1").getName());
    }

    @Test
    public void languageChangesPageAndSettingsAndIsStored() throws Exception {
        addUser("lang_admin", "secret1", 1);
        LoginUI ui = TestUi.login("lang_admin", "secret1");
        TestUi.find(ui, Button.class, "Software settings").click();
        ComboBox languages = TestUi.find(ui, ComboBox.class, "Language:");
        // Seven locales are expected, in this exact order.
        assertEquals(Arrays.asList(EN, new Locale("de", "DE"), new Locale("fr", "FR"), new Locale("cs", "CZ"),
                new Locale("pl", "PL"), new Locale("ru", "RU"), new Locale("uk", "UA")),
                new ArrayList<>(languages.getItemIds()));

        // Selecting German must retranslate the open window, the box itself and the main page at
        // once, and store the choice.
        languages.setValue(new Locale("de", "DE"));
        assertEquals("Softwareeinstellungen", TestUi.findAll(ui, SoftwareSettingsWindow.class, w -> true).get(0).getCaption());
        assertEquals("Sprache:", languages.getCaption());
        assertNotNull(TestUi.find(ui, Button.class, "Abmelden"));
        // Column ids are translated captions, so after the switch exactly one table must have a
        // Datum column.
        assertEquals(1, TestUi.findAll(ui, Table.class, t -> t.getContainerPropertyIds().contains("Datum")).size());
        assertEquals(new Locale("de", "DE"), rmi.getLocale("lang_admin"));

        // A fresh login shows German straight away, so the language is taken from the stored
        // setting.
        assertNotNull(TestUi.find(TestUi.login("lang_admin", "secret1"), Button.class, "Benutzer"));
    }

    /** Every translation has every key, and the keys used as column ids differ within each table. */
    @Test
    public void bundlesTranslateEveryKeyWithDistinctColumnIds() throws Exception {
        // Each row holds the keys whose translations serve as the column ids of one table. Two
        // keys with the same translation would merge in the HashSet below. For example, three keys
        // with two equal words give a size of 2, not 3.
        String[][] tables = {
                {"TableUsers.user.colum", "TableUsers.edit.colum", "TableUsers.delete.colum"},
                {"TableControllers.ID", "EmployeeListWindow.table.name", "Common.IPAddress", "Common.ControllerPort",
                        "TableControllers.PORTV", "TableControllers.STATUS", "TableControllers.ACMCONNECTED",
                        "TableControllers.BUTTON_EDIT", "TableControllers.BUTTON_DELETE"},
                {"Common.date", "Common.event"},
                {"EmployeeListWindow.table.name", "EmployeeListWindow.table.surname",
                        "EmployeeListWindow.table.cardNumber", "Common.settings"},
                {"Common.eventType", "Common.email", "Common.sms"}};
        // The base bundle defines the full key set that every translation must match.
        Properties english = load("bundle");
        for (String locale : new String[] {"de_DE", "fr_FR", "cs_CZ", "pl_PL", "ru_RU", "uk_UA"}) {
            Properties bundle = load("bundle_" + locale);
            assertEquals(locale, english.keySet(), bundle.keySet());
            for (String[] columns : tables) {
                HashSet<Object> ids = new HashSet<>();
                // A missing key adds null, which still counts as one distinct id.
                Arrays.stream(columns).forEach(key -> ids.add(bundle.get(key)));
                assertEquals(locale + " " + columns[0], columns.length, ids.size());
            }
        }
    }

    /**
     * Reads /name.properties from the classpath as UTF-8, so Cyrillic and Polish text loads
     * intact. A missing resource makes getResourceAsStream return null, and the reader constructor
     * then throws NullPointerException.
     */
    private static Properties load(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(UsersJobsTest.class.getResourceAsStream("/" + name + ".properties"),
                StandardCharsets.UTF_8));
        return properties;
    }
}
