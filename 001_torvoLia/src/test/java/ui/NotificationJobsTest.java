/*
 * Drives the notification settings window and device events end to end against a running server.
 * start() brings the server up, waits for it to attach its stored desktop database, and records
 * the notification settings so they can be restored. It then starts an SMTP server, tees standard
 * output into a buffer, seeds the desktop database, and registers a device on virtual port 28901
 * with one desktop client attached. Before each test the mailboxes are emptied and a fresh SMS
 * gateway with 100 credits is started; after each test the gateway stops and the recorded settings
 * are written back. Tests read results from GreenMail's received messages, from the "SMS from "
 * lines in the teed output, and from the web log table of a logged-in UI.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;

import dataType.ControllerInfo;

import database.configuratorDB.ConnectH2;
import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.EventNotificationParameters;
import entity.configuratorDB.NotificationBroadcastParameters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rmi.RemoteService;
import senders.SMSSender;
import server.TestDesktopDatabase;
import server.TestDevice;
import standin.SmsGatewayStandIn;
import table.MainControllersTable;
import torvoLia.ErrorWindow;
import torvoLia.NotificationSettingsWindow;
import torvoLia.notificationSettingsTabs.EmailTab;
import torvoLia.notificationSettingsTabs.EventNotificationSettingsTab;
import torvoLia.notificationSettingsTabs.SmsTab;

/**
 * Notification settings and the messages device events send, with GreenMail as the SMTP server,
 * the SMS gateway stand-in (what it prints is kept), a device stand-in as controller 1 (Main
 * entrance, area Main building) and a desktop client on its virtual port. Virtual ports
 * 28900..28999 belong to this class.
 */
public class NotificationJobsTest {

    /**
     * Product token the gateway is created with; storeSettings and the SMS tab use it, and the
     * tests expect any other token to be refused as not valid.
     */
    private static final String TOKEN = "token-1";
    /**
     * Line the device prints when it receives the frame the desktop client writes in the alarm
     * test; awaiting it ensures that frame has arrived before the next alarm is typed.
     */
    private static final String STOP = "Received command 0x19 door 0 data 1 1";

    private static RemoteService service;
    private static GreenMail mail;
    private static SmsGatewayStandIn gateway;
    /**
     * Holds everything written to System.out once start() tees it; gateway() resets it, so sms()
     * sees only lines printed since the current test's gateway started.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The original System.out, still written to through the tee and put back in stop().
     */
    private static PrintStream out;
    private static TestDevice device;
    private static Socket client;
    /**
     * Settings read before any test changes them; restore() writes them back after each test, so
     * the tests do not depend on their order.
     */
    private static NotificationBroadcastParameters storedSettings;
    private static List<EventNotificationParameters> storedEvents;
    /**
     * Logged-in UI; tab() creates it on first use, and the event tests replace it with a fresh
     * login before typing device events.
     */
    private LoginUI ui;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the server with the licence flag set to validated.
        service = TestUi.server(true);
        // Once the licence is valid the server connects the desktop database stored by an earlier
        // run; that must be done before this class connects its own.
        long end = System.currentTimeMillis() + 15000;
        // Loops only while a desktop database is selected and not yet connected, so with none
        // selected it exits at once; reaching the 15 s limit is not treated as an error.
        while (new ConnectH2().getSelectedDesktopApplicationDB() != null && !DBConnection.entityManagerFactoryCreated()
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        storedSettings = service.getNotificationBroadcastParameters();
        storedEvents = service.getAllEventTypeParameters();
        // SMTP on a free loopback port; the account set below is the one storeSettings and the
        // e-mail tab log in with, so any other password is refused.
        mail = new GreenMail(new ServerSetup(TestDevice.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("school@example.com", "secret");
        mail.start();
        out = System.out;
        // Output goes to both the console and the buffer; autoflush makes each printed SMS line
        // reach the buffer when it is written.
        System.setOut(new PrintStream(new TeeOutputStream(out, printed), true));
        // Anna (card 100001): an invalid address and number in her lists, entrance by e-mail and
        // SMS, exit by e-mail only. Peteris (card 100004): no e-mail addresses, entrance by e-mail
        // and SMS.
        TestDesktopDatabase.connect(service, "NotificationJobsTest", "UPDATE TControl SET Port = 28900 + ControlID",
                "UPDATE TEmployee SET Note1 = 'anna.parent@example.com, bad@@x', Note2 = '+37120000001, 123'"
                        + " WHERE EmployeeID = 1",
                "UPDATE TEmployee SET Note2 = '+37120000004', NotificationsEnabled = 1 WHERE EmployeeID = 4",
                "INSERT INTO TNotificationSettings (EmployeeID, NotificationMethodID, EventTypeID)"
                        + " VALUES (1, 1, 11), (1, 2, 11), (1, 1, 10), (4, 1, 11), (4, 2, 11)");
        device = new TestDevice();
        // Virtual port 28901 matches controller 1 after the Port = 28900 + ControlID update above.
        service.addController(new ControllerInfo("127.0.0.1", device.port, 28901));
        device.await("Server connected");
        // Desktop client on the virtual port, which the alarm test writes a raw frame through.
        client = TestDevice.client(28901);
        end = System.currentTimeMillis() + 15000;
        // Polls the server's controller list until the controller on 28901 reports one virtual
        // connection, failing after 15 s.
        while (service.getAllControllersFromCore().stream().noneMatch(c -> c.portVirtual == 28901 && c.numVConn == 1)) {
            assertTrue("no desktop client", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the client first, then removes every controller in this class's port range, not
        // only the one added in start().
        client.close();
        for (ControllerInfo c : service.getAllControllersFromCore()) {
            if (c.portVirtual >= 28900 && c.portVirtual < 29000) {
                service.removeController(c.id);
            }
        }
        device.close();
        mail.stop();
        System.setOut(out);
        // Clears the gateway URL set by gateway(), so nothing after this class sends to a stopped
        // gateway.
        System.clearProperty(SMSSender.GATEWAY_URL_PROPERTY);
    }

    @Before
    public void clear() throws Exception {
        // Each test starts with empty mailboxes and a gateway with 100 credits; a test that needs
        // another count calls gateway again.
        mail.purgeEmailFromAllMailboxes();
        gateway(100);
    }

    @After
    public void restore() throws Exception {
        gateway.stop();
        // Writes back the settings recorded in start(), undoing whatever the test stored.
        service.updateNotificationBroadcastParameters(storedSettings);
        service.updateEventNotificationParameters(storedEvents);
    }

    /** A gateway stand-in with the given credits, where the server sends its SMS. */
    private static void gateway(int credits) throws Exception {
        // Stops the previous gateway before a new one is started on another free port.
        if (gateway != null) {
            gateway.stop();
        }
        int port = TestDevice.freePort();
        gateway = new SmsGatewayStandIn(port, TOKEN, credits);
        // The server finds the gateway through this system property, which the SMS sender reads.
        System.setProperty(SMSSender.GATEWAY_URL_PROPERTY, "http://127.0.0.1:" + port + "/sms");
        // Drops earlier output, so sms() counts only messages that reach this gateway.
        printed.reset();
    }

    /**
     * Stores settings straight through the service: e-mail to the local SMTP server with
     * authentication, SMS from sender School; a wrong password or token lets a test provoke send
     * failures.
     */
    private static void storeSettings(String password, String token) throws Exception {
        NotificationBroadcastParameters p = new NotificationBroadcastParameters();
        p.setSmtpServerName("127.0.0.1");
        p.setSmtpServerPort(String.valueOf(mail.getSmtp().getPort()));
        p.setSslEnabled(false);
        p.setSmtpAuthEnabled(true);
        p.setUserEmail("school@example.com");
        p.setPassword(password);
        p.setSmsSenderName("School");
        p.setSmsProductToken(token);
        service.updateNotificationBroadcastParameters(p);
    }

    /** Opens Notification settings on a new main page, or again on the current one. */
    private <T extends Component> T tab(Class<T> type) throws Exception {
        // JUnit makes a new instance for each test, so each test logs in at most once here.
        if (ui == null) {
            ui = TestUi.login("admin", "admin");
        }
        // Closing any open settings window first makes the click open one freshly loaded from the
        // server, so a second call shows what was stored.
        TestUi.findAll(ui, NotificationSettingsWindow.class, w -> true).forEach(NotificationSettingsWindow::close);
        TestUi.find(ui, Button.class, "Notification settings").click();
        // Discards notifications raised while opening, so later click() calls return only their
        // own.
        TestUi.notifications(ui);
        // The first matching component, searching the UI and then its windows.
        return TestUi.findAll(ui, type, c -> true).get(0);
    }

    private static void set(Component tab, String caption, String value) {
        TestUi.find(tab, AbstractTextField.class, caption).setValue(value);
    }

    private static String value(Component tab, String caption) {
        return TestUi.find(tab, AbstractTextField.class, caption).getValue();
    }

    /**
     * Returns the captions of the notifications the click produced, since notifications() clears
     * them after reading.
     */
    private List<String> click(Component tab, String caption) throws Exception {
        TestUi.find(tab, Button.class, caption).click();
        return TestUi.notifications(ui);
    }

    private List<String> webLog() {
        // The web log is taken to be the first table that is not the controllers table.
        Table log = TestUi.findAll(ui, Table.class, t -> !(t instanceof MainControllersTable)).get(0);
        List<String> rows = new ArrayList<>();
        for (Object id : log.getItemIds()) {
            // Reads the "Event" column of each row.
            rows.add(String.valueOf(log.getItem(id).getItemProperty("Event").getValue()));
        }
        return rows;
    }

    private long logged(String text) {
        return webLog().stream().filter(r -> r.contains(text)).count();
    }

    private static List<String> sms() {
        List<String> lines = new ArrayList<>();
        // Splits on newline only; trim removes any trailing carriage return.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("SMS from ")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static List<String> mails() throws Exception {
        List<String> result = new ArrayList<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            result.add(Arrays.toString(m.getAllRecipients()) + " " + m.getSubject() + ": " + GreenMailUtil.getBody(m).trim());
        }
        return result;
    }

    /** Types a device command and waits until its frame has been sent on its own. */
    private static void type(String command) throws Exception {
        device.type(command);
        device.await("Sent frame");
        // The extra 300 ms keeps frames of consecutive commands apart.
        Thread.sleep(300);
    }


    @Test
    public void emailTabStoresSettingsSendsTestMailAndWarnsOfBadSettings() throws Exception {
        EmailTab tab = tab(EmailTab.class);
        set(tab, "SMTP server:", "127.0.0.1");
        set(tab, "SMTP server port:", String.valueOf(mail.getSmtp().getPort()));
        TestUi.find(tab, CheckBox.class, "SSL enabled").setValue(false);
        set(tab, "Sender e-mail:", "school@example.com");
        set(tab, "Sender password:", "secret");
        // OK stores the settings and shows only the saved notification.
        assertEquals(Collections.singletonList("Notification settings saved"), click(tab, "OK"));

        // Reopening reads the values back from the server, proving they were stored.
        tab = tab(EmailTab.class);
        assertEquals("127.0.0.1", value(tab, "SMTP server:"));
        assertEquals(String.valueOf(mail.getSmtp().getPort()), value(tab, "SMTP server port:"));
        assertFalse(TestUi.find(tab, CheckBox.class, "SSL enabled").getValue());
        assertEquals("school@example.com", value(tab, "Sender e-mail:"));
        set(tab, "Send a test e-mail to:", "parent@example.com");
        // A successful test send shows no notification; its arrival in the mailbox is checked
        // instead.
        assertEquals(Collections.emptyList(), click(tab, "Send test"));
        assertEquals(Collections.singletonList(
                "[parent@example.com] Test message: This is a test message from the access control server."), mails());

        String warning = "The test e-mail could not be sent. Check the e-mail settings";
        set(tab, "Sender password:", "wrong");
        // A wrong password, and then a port with no server, each fail with the same warning.
        assertEquals(Collections.singletonList(warning), click(tab, "Send test"));
        set(tab, "Sender password:", "secret");
        set(tab, "SMTP server port:", String.valueOf(TestDevice.freePort()));
        assertEquals(Collections.singletonList(warning), click(tab, "Send test"));
        set(tab, "SMTP server:", "bad host!");
        // An invalid host fails validation before any send, so the mailbox still holds only the
        // first message.
        assertEquals(Collections.singletonList("Please correct the invalid fields"), click(tab, "Send test"));
        assertEquals(1, mail.getReceivedMessages().length);

        // a test with SSL on leaves no SSL setting in the process for the sends after it
        set(tab, "SMTP server:", "127.0.0.1");
        TestUi.find(tab, CheckBox.class, "SSL enabled").setValue(true);
        assertEquals(Collections.singletonList(warning), click(tab, "Send test"));
        // The send with SSL on fails against the plain SMTP server, and afterwards the
        // process-wide socket factory property must be unset.
        assertNull(System.getProperty("mail.smtp.socketFactory.class"));

        // authentication off and on again: the sender e-mail is required again
        tab = tab(EmailTab.class);
        TestUi.find(tab, CheckBox.class, "SMTP authentication").setValue(false);
        TestUi.find(tab, CheckBox.class, "SMTP authentication").setValue(true);
        set(tab, "Sender e-mail:", "");
        // The empty sender e-mail is rejected, and the stored address stays unchanged.
        assertEquals(Collections.singletonList("Please correct the invalid fields"), click(tab, "OK"));
        assertEquals("school@example.com", service.getNotificationBroadcastParameters().getUserEmail());
    }

    @Test
    public void smsTabStoresSettingsSendsTestSmsAndWarnsOfTokenFundsAndBadFields() throws Exception {
        // One credit only, so the first test SMS uses it and the second hits the funds check.
        gateway(1);
        SmsTab tab = tab(SmsTab.class);
        set(tab, "SMS sender name:", "School");
        set(tab, "Product token:", TOKEN);
        assertEquals(Collections.singletonList("Notification settings saved"), click(tab, "OK"));

        tab = tab(SmsTab.class);
        assertEquals("School", value(tab, "SMS sender name:"));
        assertEquals(TOKEN, value(tab, "Product token:"));
        set(tab, "Send a test SMS to:", "+37120000009");
        assertEquals(Collections.singletonList("The test SMS has been sent"), click(tab, "Send test"));
        assertEquals(Collections.singletonList(
                "SMS from School to +37120000009: This is a test message from the access control server."), sms());
        // The same send again now fails on funds, so sms() keeps the single line.
        assertEquals(Collections.singletonList("Insufficient funds on the SMS gateway account"), click(tab, "Send test"));
        set(tab, "Product token:", "wrong");
        assertEquals(Collections.singletonList("The product token is not valid"), click(tab, "Send test"));

        String invalid = "Please correct the invalid fields";
        set(tab, "SMS sender name:", "TwelveChars!");
        assertEquals(Collections.singletonList(invalid), click(tab, "Send test"));
        assertEquals(Collections.singletonList(invalid), click(tab, "OK"));
        set(tab, "SMS sender name:", "School");
        set(tab, "Send a test SMS to:", "12345");
        assertEquals(Collections.singletonList(invalid), click(tab, "Send test"));
        // Only the first test SMS reached the gateway.
        assertEquals(1, sms().size());

        // the save does not reach the server: the user is told
        try (AutoCloseable down = TestUi.unreachable("updateNotificationBroadcastParameters")) {
            // With the update call failing as if the server were unreachable, OK reports the
            // server error.
            assertEquals(Collections.singletonList("Server error. Changes were not saved"), click(tab, "OK"));
        }

        // the gateway cannot be reached: the test SMS is not sent, and the user is told
        set(tab, "Send a test SMS to:", "+37120000009");
        // Points the server at a free port with nothing listening.
        System.setProperty(SMSSender.GATEWAY_URL_PROPERTY, "http://127.0.0.1:" + TestDevice.freePort() + "/sms");
        assertEquals(Collections.singletonList("Server error"), click(tab, "Send test"));
    }

    @Test
    public void eventTypesTabShowsTheFourTypesAndStoresEditedOnes() throws Exception {
        EventNotificationSettingsTab tab = tab(EventNotificationSettingsTab.class);
        ComboBox types = TestUi.find(tab, ComboBox.class, "Event type:");
        List<String> captions = new ArrayList<>();
        types.getItemIds().forEach(id -> captions.add(types.getItemCaption(id)));
        // Compared as sets, so the order of the combo items does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Entrance", "Exit", "Alarm", "Fire alarm")), new HashSet<>(captions));

        // Selects type 41, the one the alarm test reads and edits as the alarm parameters.
        types.setValue(41);
        set(tab, "E-mail addresses (comma-separated):", "guard@example.com, head@example.com");
        set(tab, "Phone numbers (comma-separated):", "+37129999999");
        TestUi.find(tab, CheckBox.class, "E-mail notifications enabled").setValue(true);
        TestUi.find(tab, CheckBox.class, "SMS notifications enabled").setValue(false);
        set(tab, "E-mail subject:", "Alarm!");
        // The message template is taken as the tab's first TextArea.
        TextArea template = TestUi.findAll(tab, TextArea.class, t -> true).get(0);
        template.setValue("Alarm in <area>");
        // the browser blurs the field when OK is clicked
        for (Object listener : template.getListeners(FieldEvents.BlurEvent.class)) {
            ((FieldEvents.BlurListener) listener).blur(new FieldEvents.BlurEvent(template));
        }
        assertEquals(Collections.singletonList("Notification settings saved"), click(tab, "OK"));

        // Reads the stored parameters straight from the service, not through the window.
        EventNotificationParameters stored = service.getEventTypeParametersById(41);
        assertEquals("guard@example.com, head@example.com", stored.getAlarmEmailAddresses());
        assertEquals("+37129999999", stored.getAlarmPhoneNumbers());
        assertEquals("Alarm!", stored.getEmailSubject());
        assertEquals("Alarm in <area>", stored.getMessageTemplate());
        assertTrue(stored.getEmailNotificationEnabled());
        assertFalse(stored.getSmsNotificationEnabled());

        // Reopening and reselecting type 41 shows the stored values in the fields.
        tab = tab(EventNotificationSettingsTab.class);
        TestUi.find(tab, ComboBox.class, "Event type:").setValue(41);
        assertEquals("+37129999999", value(tab, "Phone numbers (comma-separated):"));
        assertEquals("Alarm in <area>", TestUi.findAll(tab, TextArea.class, t -> true).get(0).getValue());
        assertFalse(TestUi.find(tab, CheckBox.class, "SMS notifications enabled").getValue());

        // the event types cannot be loaded: the window still opens, says so, and its events tab opens
        try (AutoCloseable down = TestUi.unreachable("getAllEventTypeParameters")) {
            // Opens the window while loading event types fails; selecting the events tab
            // afterwards must not throw.
            TestUi.findAll(ui, NotificationSettingsWindow.class, w -> true).forEach(NotificationSettingsWindow::close);
            TestUi.find(ui, Button.class, "Notification settings").click();
            assertEquals(Collections.singletonList("Error loading data"), TestUi.notifications(ui));
            TestUi.findAll(ui, TabSheet.class, t -> true).get(0)
                    .setSelectedTab(TestUi.findAll(ui, EventNotificationSettingsTab.class, t -> true).get(0));
        }
    }

    @Test
    public void entranceAndExitNotifyParentsAsTheEmployeesBoxesSayAndLogInvalidEntries() throws Exception {
        // Correct password and token, so both channels can deliver.
        storeSettings("secret", TOKEN);
        // A fresh login, whose web log is read for the events typed next.
        ui = TestUi.login("admin", "admin");
        type("entrance 100001 2"); // Back door: notifications off
        type("entrance 100003"); // Liga: notifications off
        type("entrance 999999"); // no employee has this card
        type("entrance 100001");
        type("exit 100001");
        TestUi.waitFor(ui, () -> logged("Anna Berzina has left the Main building. Card No. => 100001") == 1);
        // Two mails (entrance and exit) but one SMS, because exit is sent by e-mail only for card
        // 100001.
        TestUi.waitFor(ui, () -> mail.getReceivedMessages().length == 2 && sms().size() == 1);
        List<String> mails = mails();
        assertTrue(mails.get(0), mails.get(0).startsWith("[anna.parent@example.com] Entrance event: Anna Berzina"));
        assertTrue(mails.get(1), mails.get(1).startsWith("[anna.parent@example.com] Exit event: Anna Berzina"));
        assertTrue(sms().get(0), sms().get(0).startsWith("SMS from School to +37120000001: Anna Berzina"));
        assertEquals(1, logged("Anna Berzina has entered the Main building. Card No. => 100001"));
        // The invalid address is logged for both the entrance and exit mails, the invalid number
        // only once, since exit sends no SMS.
        assertEquals(2, logged("Anna Berzina's parents  => bad@@x"));
        assertEquals(1, logged("Anna Berzina's parents  => 123"));
        // Card 100003 produced no log entry at all.
        assertEquals(0, logged("Liga"));
        // Card 100004 has no e-mail addresses, so only an SMS follows.
        type("entrance 100004");
        TestUi.waitFor(ui, () -> logged("Peteris Liepa has entered the Main building. Card No. => 100004") == 1
                && sms().size() == 2);
        assertTrue(sms().get(1), sms().get(1).startsWith("SMS from School to +37120000004: Peteris Liepa"));
        assertTrue(TestUi.findAll(ui, ErrorWindow.class, w -> true).isEmpty());
        // After a pause, still only the two earlier mails: the entrance for card 100004 sent none.
        Thread.sleep(500);
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    public void alarmsAreLoggedAndSentToTheAlarmAddressesUnlessEchoingAClosedFireAlarm() throws Exception {
        storeSettings("secret", TOKEN);
        // Alarm type 41 is set to send by e-mail and by SMS to the guard.
        EventNotificationParameters alarm = service.getEventTypeParametersById(41);
        alarm.setAlarmEmailAddresses("guard@example.com");
        alarm.setAlarmPhoneNumbers("+37129999999");
        alarm.setEmailNotificationEnabled(true);
        alarm.setSmsNotificationEnabled(true);
        service.updateEventNotificationParameters(alarm);
        ui = TestUi.login("admin", "admin");

        type("alarm");
        type("fire"); // e-mail and SMS off for fire alarms
        // the desktop client closes the fire alarm; an alarm right after it is its echo
        client.getOutputStream().write(new byte[] {2, 0, 0x19, -1, 0, 2, 0, 1, 1, (byte) 0xE6, 3});
        // The device must have received the closing frame before the alarm that follows it is
        // typed.
        device.await(STOP);
        type("alarm");
        // The entrance acts as a marker: once it is logged, the alarms typed before it have been
        // handled.
        type("entrance 100002");
        TestUi.waitFor(ui, () -> logged("Janis Kalnins has entered") == 1 && sms().size() == 1);
        // Only the first alarm is logged; the alarm after the closed fire alarm is not, and "Fire
        // alarm at" does not match this text.
        assertEquals(1, logged("Alarm at Main building (controller Main entrance)"));
        assertEquals(1, logged("Fire alarm at Main building (controller Main entrance)"));
        TestUi.waitFor(ui, () -> mail.getReceivedMessages().length == 1);
        // One mail and one SMS, both from the first alarm.
        assertEquals(Collections.singletonList("[guard@example.com] Alarm event: Alarm at Main building"), mails());
        assertEquals(Collections.singletonList("SMS from School to +37129999999: Alarm at Main building"), sms());
    }

    @Test
    public void sendingProblemsAreWrittenToTheWebLog() throws Exception {
        // Wrong password and an unknown token, so both channels fail and log why.
        storeSettings("wrong", "no-such-token");
        ui = TestUi.login("admin", "admin");
        type("entrance 100001");
        TestUi.waitFor(ui, () -> logged("E-mail notification not sent: the sender e-mail or password is wrong") == 1
                && logged("SMS notification not sent: the SMS gateway product token is not valid") == 1);

        NotificationBroadcastParameters noSender = service.getNotificationBroadcastParameters();
        // With the sender e-mail emptied, e-mail cannot be sent at all.
        noSender.setUserEmail("");
        service.updateNotificationBroadcastParameters(noSender);
        type("exit 100001");
        TestUi.waitFor(ui, () -> logged("Cannot send e-mail notifications. Check the e-mail settings") == 1);
        // Neither channel delivered anything during the test.
        assertEquals(0, mail.getReceivedMessages().length);
        assertEquals(0, sms().size());
    }
}
