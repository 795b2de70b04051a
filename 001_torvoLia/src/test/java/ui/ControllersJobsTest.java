/*
 * Runs controller jobs end to end: each controller added on the server points at a TestDevice on a
 * free local port, and the tests work through the settings windows and tables or talk to a virtual
 * port as a desktop client would. The RemoteService and the desktop database are set up once for
 * the class. Each test calls connected() to add its controllers and log in, and @After removes
 * every controller in the class's port range and closes the devices that test opened. Frames a
 * client reads are parsed by frame(), and device output is checked with await and printed.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.data.Item;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import dataType.ControllerInfo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import rmi.RemoteService;
import server.TestDesktopDatabase;
import server.TestDevice;
import table.ControllersTable;
import table.MainControllersTable;
import table.StatusLabel;
import torvoLia.AddControllerWindow;
import torvoLia.EditControllerWindow;
import torvoLia.SoftwareSettingsWindow;

/**
 * Controllers on the running server, with device stand-ins and a desktop client's socket. Virtual
 * ports 28600..28699 belong to this class.
 */
public class ControllersJobsTest {

    /**
     * Device output for command 0x19 on door 0; STOP and START differ only in the first data
     * value, and the tests send STOP as the stop-fire-alarm frame and expect START when an alarm
     * spreads.
     */
    private static final String STOP = "Received command 0x19 door 0 data 1 1";
    private static final String START = "Received command 0x19 door 0 data 0 1";

    /**
     * Set once in connectDesktopDatabase and shared by all tests; devices and ui are per instance,
     * so each test starts with an empty device list.
     */
    private static RemoteService service;
    private final List<TestDevice> devices = new ArrayList<>();
    private LoginUI ui;

    @BeforeClass
    public static void connectDesktopDatabase() throws Exception {
        service = TestUi.server(true);
        // Controllers 1 (virtual port 28631) and 3 (28633) in area 1, controller 2 (28632) in area 2.
        // A new name each run: the database selected last is open in the server from its start.
        TestDesktopDatabase.connect(service, "ControllersJobsTest" + System.currentTimeMillis(),
                "UPDATE TControl SET Port = 28630 + ControlID", "UPDATE TControl SET AreaID = 1 WHERE ControlID = 3");
    }

    @After
    public void removeControllersAndDevices() throws Exception {
        // Only virtual ports 28600..28699 are removed, so controllers of other classes on the same
        // server stay; then the devices this test opened are closed.
        for (ControllerInfo c : service.getAllControllersFromCore()) {
            if (c.portVirtual >= 28600 && c.portVirtual < 28700) {
                service.removeController(c.id);
            }
        }
        devices.forEach(TestDevice::close);
    }

    private TestDevice device(int port) throws Exception {
        // Every device is created here so that @After closes it even when the test fails.
        TestDevice device = new TestDevice(port);
        devices.add(device);
        return device;
    }

    /** Controllers added as setup, each with its device, connected. */
    private TestDevice[] connected(int... virtualPorts) throws Exception {
        TestDevice[] result = new TestDevice[virtualPorts.length];
        for (int i = 0; i < virtualPorts.length; i++) {
            // The device listens on a free port and the controller points at it; awaiting "Server
            // connected" before the next one means all controllers are connected when the UI logs
            // in. With no arguments only the login happens.
            result[i] = device(TestDevice.freePort());
            service.addController(new ControllerInfo("127.0.0.1", result[i].port, virtualPorts[i]));
            result[i].await("Server connected");
        }
        ui = TestUi.login("admin", "admin");
        return result;
    }

    private SoftwareSettingsWindow settings() {
        TestUi.find(ui, Button.class, "Software settings").click();
        return TestUi.findAll(ui, SoftwareSettingsWindow.class, w -> true).get(0);
    }

    private <T extends Component> T component(Class<T> type) {
        return TestUi.findAll(ui, type, c -> true).get(0);
    }

    private static Object rowId(Table table, int virtualPort) {
        for (Object id : table.getItemIds()) {
            // The virtual port is compared as text, so the cell must hold its String form; no
            // match gives null, which row() passes on.
            if (String.valueOf(virtualPort).equals(table.getItem(id).getItemProperty("Virtual port").getValue())) {
                return id;
            }
        }
        return null;
    }

    private static Item row(Table table, int virtualPort) {
        Object id = rowId(table, virtualPort);
        return id == null ? null : table.getItem(id);
    }

    private static boolean shows(Table table, int virtualPort, String image) {
        Item row = row(table, virtualPort);
        // The Status cell holds a Label naming an image; searching for "/connected.png" keeps
        // "connected" from matching "/disconnected.png".
        return row != null
                && ((Label) row.getItemProperty("Status").getValue()).getValue().contains("/" + image + ".png");
    }

    private static void click(Table table, int virtualPort, String column) {
        // The button is produced by the column generator for that row, so a freshly generated cell
        // is clicked, not the one on screen.
        Object id = rowId(table, virtualPort);
        ((Button) table.getColumnGenerator(column).generateCell(table, id, column)).click();
    }

    private List<String> add(String ip, Object port, Object virtualPort) throws Exception {
        AddControllerWindow window = component(AddControllerWindow.class);
        TestUi.find(window, TextField.class, "IP address:").setValue(ip);
        TestUi.find(window, TextField.class, "Controller port:").setValue(String.valueOf(port));
        TestUi.find(window, TextField.class, "Virtual port:").setValue(String.valueOf(virtualPort));
        TestUi.find(window, Button.class, "OK").click();
        // Returns the notifications the click raised; the tests compare them to one expected
        // message.
        return TestUi.notifications(ui);
    }

    /** Shows the fire alarm box of General settings, sets it to value and saves. */
    private boolean fireAlarmBox(boolean value) {
        Window settings = settings();
        CheckBox box = TestUi.findAll(settings, CheckBox.class, c -> true).get(0);
        // The value before the change is returned, so two calls in a row show whether the first
        // save was stored and shown again.
        boolean shown = box.getValue();
        box.setValue(value);
        TestUi.find(settings, Button.class, "OK").click();
        return shown;
    }

    /** Reads the frames a desktop client gets until one with the command comes. */
    private static byte[] frame(InputStream client, int command) throws Exception {
        DataInputStream in = new DataInputStream(client);
        while (true) {
            byte[] head = new byte[7];
            head[0] = in.readByte();
            // Bytes before a start byte of 2 are skipped, so reading can begin in the middle of
            // the stream.
            if (head[0] != 2) {
                continue;
            }
            in.readFully(head, 1, 6);
            // Bytes 5 and 6 hold the payload length, low byte first, and a frame is 9 bytes plus
            // payload: with 12 and 0 there the array is 21 bytes.
            byte[] frame = Arrays.copyOf(head, 9 + (head[5] & 0xFF | head[6] << 8));
            in.readFully(frame, 7, frame.length - 7);
            // Frames with another command in byte 2 are read whole and dropped.
            if ((frame[2] & 0xFF) == command) {
                return frame;
            }
        }
    }


    @Test
    public void addControllerShowsItConnectedOrRetryingAndWarnsOfBadOrDuplicateData() throws Exception {
        // No controllers yet: this only logs in.
        connected();
        int port = TestDevice.freePort();
        int absent = TestDevice.freePort();
        Window settings = settings();
        // The Add window must propose the next free virtual port the server reports.
        int offered = service.getNextFreeVirtualPort();
        TestUi.find(settings, Button.class, "Add").click();
        assertEquals(String.valueOf(offered), TestUi.find(ui, TextField.class, "Virtual port:").getValue());
        // No device listens at absent yet the add succeeds; the controller shows disconnected
        // until that device is opened further down.
        assertEquals(Collections.singletonList("Controller added"), add("127.0.0.1", absent, 28601));
        TestUi.find(settings, Button.class, "Add").click();
        device(port);
        assertEquals(Collections.singletonList("Controller added"), add("127.0.0.1", port, 28602));

        MainControllersTable main = component(MainControllersTable.class);
        ControllersTable table = component(ControllersTable.class);
        TestUi.waitFor(ui, () -> shows(main, 28602, "connected") && shows(table, 28602, "connected")
                && shows(main, 28601, "disconnected") && shows(table, 28601, "disconnected"));
        // sorted by status, disconnected comes before connected, and two disconnected ones are equal
        StatusLabel down = (StatusLabel) row(main, 28601).getItemProperty("Status").getValue();
        // A disconnected status sorts before a connected one, and the same status in the two
        // tables compares as 0.
        StatusLabel up = (StatusLabel) row(main, 28602).getItemProperty("Status").getValue();
        assertTrue(down.compareTo(up) < 0 && up.compareTo(down) > 0);
        assertEquals(0, down.compareTo((StatusLabel) row(table, 28601).getItemProperty("Status").getValue()));
        // Opening the device late turns the first controller connected, showing that the server
        // keeps retrying.
        device(absent);
        TestUi.waitFor(ui, () -> shows(main, 28601, "connected") && shows(table, 28601, "connected"));

        TestUi.find(settings, Button.class, "Add").click();
        assertEquals(Collections.singletonList("A controller with this IP address and port already exists"),
                add("127.0.0.1", port, 28603));
        // Virtual port 28602 is taken, so this is refused although the address and port differ.
        assertEquals(Collections.singletonList("This virtual port is already in use"), add("127.0.0.1", 1, 28602));
        assertEquals(Collections.singletonList("Please correct the invalid fields"), add("300.1.1.1", 1, 28603));
        // 70000 is above the largest TCP port, 65535, so the field is invalid.
        assertEquals(Collections.singletonList("Please correct the invalid fields"), add("127.0.0.1", 70000, 28603));
        // None of the refused entries reached the main table.
        assertNull(row(main, 28603));
    }

    @Test
    public void editControllerReconnectsWithNewValuesAndRenamesItWhenTheDesktopDatabaseKnowsIt() throws Exception {
        // 28611 has no row in the desktop database, while 28632 is controller 2 there (28630 + 2).
        TestDevice[] devices = connected(28611, 28632);
        TestDevice next = device(TestDevice.freePort());
        ControllersTable table = TestUi.findAll(settings(), ControllersTable.class, t -> true).get(0);

        click(table, 28611, "Edit");
        EditControllerWindow edit = component(EditControllerWindow.class);
        // Without a desktop database row the name cannot be edited.
        assertFalse(TestUi.find(edit, TextField.class, "Name:").isEnabled());
        TestUi.find(edit, TextField.class, "Controller port:").setValue(String.valueOf(next.port));
        TestUi.find(edit, Button.class, "OK").click();
        // The server connects to the new port and drops the old device.
        next.await("Server connected");
        devices[0].await("Server disconnected");
        TestUi.waitFor(ui, () -> String.valueOf(next.port).equals(row(table, 28611).getItemProperty("Controller port").getValue())
                && shows(table, 28611, "connected"));

        click(table, 28632, "Edit");
        edit = component(EditControllerWindow.class);
        TextField name = TestUi.find(edit, TextField.class, "Name:");
        assertTrue(name.isEnabled());
        // The field shows the desktop database's name for controller 2.
        assertEquals("First floor", name.getValue());
        name.setValue("Gym");
        TestUi.find(edit, Button.class, "OK").click();
        // Saving the new name reconnects the controller.
        devices[1].await("Server connected");
        MainControllersTable main = component(MainControllersTable.class);
        TestUi.waitFor(ui, () -> "Gym".equals(row(main, 28632).getItemProperty("Name").getValue()));
    }

    @Test
    public void deleteControllerAfterConfirmationDisconnectsItAndClosesItsVirtualPort() throws Exception {
        TestDevice device = connected(28621)[0];
        try (Socket client = TestDevice.client(28621)) {
            ControllersTable table = TestUi.findAll(settings(), ControllersTable.class, t -> true).get(0);
            // relayed poll: the device sends its next frame only 3 s later
            frame(client.getInputStream(), 0x56);
            long deleted = System.currentTimeMillis();
            click(table, 28621, "Delete");
            TestUi.find(ui, Button.class, "Yes").click();
            assertEquals(Collections.singletonList("Controller removed"), TestUi.notifications(ui));
            assertNull(row(table, 28621));
            assertNull(row(component(MainControllersTable.class), 28621));
            device.await("Server disconnected");
            // The device must report the disconnect within 2 s of the delete.
            assertTrue(System.currentTimeMillis() - deleted < 2000);
            // The client reads until the server closes the connection; if it stays open for 15 s
            // the read timeout fails the test.
            client.setSoTimeout(15000);
            while (client.getInputStream().read() != -1) {
                // relayed frames until the server closes the connection
            }
        }
        try {
            // With the client closed, connecting to 28621 must be refused because nothing listens
            // there any more.
            new Socket("127.0.0.1", 28621).close();
            fail("virtual port still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void desktopClientOnVirtualPortExchangesFramesWithTheDevice() throws Exception {
        TestDevice[] d = connected(28631, 28632, 28633);
        MainControllersTable main = component(MainControllersTable.class);
        try (Socket client = TestDevice.client(28631)) {
            // The server counts the desktop client on the controller's row.
            TestUi.waitFor(ui, () -> "1".equals(row(main, 28631).getItemProperty("Clients connected").getValue()));
            d[0].type("entrance 100001");
            byte[] entrance = frame(client.getInputStream(), 0x53);
            assertEquals(21, entrance.length);
            // 21 bytes is 9 plus a 12-byte payload; bytes 15 to 17 hold the card number low byte
            // first, and 100001 is 0x0186A1, so A1, 86, 01.
            assertEquals(100001, (entrance[15] & 0xFF) | (entrance[16] & 0xFF) << 8 | (entrance[17] & 0xFF) << 16);
            d[0].await("Sent frame 0x53");
            d[0].type("poll");
            frame(client.getInputStream(), 0x56);
            Thread.sleep(500);
            // With a client connected the poll goes to the client, and the device gets no 0x56
            // from the server; the 500 ms give a stray command time to show.
            assertFalse(d[0].printed("Received command 0x56"));

            // stop fire alarm, door 0: sent on to the device and to the other controller of area 1
            client.getOutputStream().write(new byte[] {2, 0, 0x19, -1, 0, 2, 0, 1, 1, (byte) 0xE6, 3});
            // The frame written above has the layout frame() reads: start byte 2, command 0x19 in
            // byte 2 and payload length 2 in bytes 5 and 6, so 9 + 2 = 11 bytes. Devices 0 and 2
            // share area 1 and get it; device 1 is in area 2 and must not.
            d[0].await(STOP);
            d[2].await(STOP);
            Thread.sleep(500);
            assertFalse(d[1].printed(STOP));
        }
        // Closing the client sets the count back to 0.
        TestUi.waitFor(ui, () -> "0".equals(row(main, 28631).getItemProperty("Clients connected").getValue()));
        d[0].type("poll");
        // With no client left, the device does get command 0x56.
        d[0].await("Received command 0x56");
    }

    @Test
    public void fireAlarmStartsTheOtherControllersOfItsAreaOnlyWhenTheBoxIsOn() throws Exception {
        // The stored setting is read first and restored in finally because it outlives the test.
        boolean stored = service.mustInitializeFireAlarmInAllAreaControllers();
        TestDevice[] d = connected(28631, 28632, 28633);
        MainControllersTable main = component(MainControllersTable.class);
        try (Socket client = TestDevice.client(28631)) {
            // events are handled only while a desktop client is connected
            TestUi.waitFor(ui, () -> "1".equals(row(main, 28631).getItemProperty("Clients connected").getValue()));
            // With the box off the alarm reaches the client as frame 0x54, but controller 3 must
            // not start.
            fireAlarmBox(false);
            d[0].type("fire");
            frame(client.getInputStream(), 0x54);
            Thread.sleep(1000);
            assertFalse(d[2].printed(START));

            // The first call returns the old false and the second returns the true just saved, so
            // the setting is stored and shown again.
            assertFalse(fireAlarmBox(true));
            assertTrue(fireAlarmBox(true));
            d[0].type("fire");
            // With the box on, the other controller of area 1 gets START.
            d[2].await(START);
            d[0].type("fire");
            // Two 0x54 frames are pending, one for each fire since the box was turned on.
            frame(client.getInputStream(), 0x54);
            frame(client.getInputStream(), 0x54);
            Thread.sleep(1000);
            // A repeated alarm must not send START again, and neither the alarm's own controller
            // nor the one in area 2 gets it.
            assertFalse(d[2].printed(START));
            assertFalse(d[0].printed(START) || d[1].printed(START));
        } finally {
            service.setMustInitializeFireAlarmInAllAreaControllers(stored);
        }
    }
}
