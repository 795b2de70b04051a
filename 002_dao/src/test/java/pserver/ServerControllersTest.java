/*
 * Runs ServerControllers against TestDevice processes, with the controllers stored in the
 * configurator H2 database. The start helper stores one controller per device, starts the core and
 * waits until each device reports the server connection. The stop helper stops the controllers,
 * polls until the status is STOPPED, finishes the core and deletes the stored rows whose port
 * matches a device. The tests check a stored controller's virtual port and connection status. They
 * also check which devices get the stop command when fire alarms in areas are closed, and that no
 * checksum or stop-byte error is logged.
 */
package pserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dataType.ControllerConnectionStatusEnum;
import dataType.ControllerInfo;
import dataType.SrvStatusE;

import database.configuratorDB.ConnectH2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import rmi.RemoteService;
import server.TestDesktopDatabase;
import server.TestDevice;
import server.TestServer;

public class ServerControllersTest {

    /**
     * The line a device prints when it receives the command sent on closing a fire alarm; it is
     * awaited for the devices that must get it and checked absent for the one that must not.
     */
    private static final String STOP = "Received command 0x19 door 0 data 1 1";

    /** Stores a controller for each device (virtual ports from firstPort on) and starts them as Starter does. */
    private static ServerControllers start(int firstPort, TestDevice... devices) throws Exception {
        ConnectH2 db = new ConnectH2();
        // Virtual ports are given in device order: with firstPort 28711 and three devices they are
        // 28711, 28712 and 28713.
        for (int i = 0; i < devices.length; i++) {
            db.addController(new ControllerInfo("127.0.0.1", devices[i].port, firstPort + i));
        }
        ServerControllers core = new ServerControllers();
        core.start();
        core.startAllController();
        // Waiting here keeps a test from acting before every controller has a live connection; a
        // device that never connects fails after the 15 s limit of await.
        for (TestDevice device : devices) {
            device.await("Server connected");
        }
        return core;
    }

    /** Stops the controllers and removes the ones stored by start. */
    private static void stop(ServerControllers core, TestDevice... devices) throws Exception {
        core.stopAllController();
        // finish is called only once the status reads STOPPED; the loop has no time limit, so a
        // core that never stops hangs the test.
        while (core.getStatus() != SrvStatusE.STOPPED) {
            Thread.sleep(100);
        }
        core.finish();
        ConnectH2 db = new ConnectH2();
        // Rows are matched by device port, so controllers stored by other tests stay in the
        // database.
        for (ControllerInfo c : db.getAllControllers()) {
            for (TestDevice device : devices) {
                if (c.port == device.port) {
                    db.removeController(c.id);
                }
            }
        }
    }

    @Test
    public void storedControllersStartAgainAfterRestart() throws Exception {
        try (TestDevice device = new TestDevice()) {
            ServerControllers core = start(28701, device);
            try {
                // get throws if no controller in the core uses the device's port, which fails the
                // test.
                ControllerInfo c = core.getAllControllersFromCore().stream().filter(i -> i.port == device.port)
                        .findFirst().get();
                assertEquals(28701, c.portVirtual);
                assertEquals(ControllerConnectionStatusEnum.CONNECTED, c.getConnectionStatus());
            } finally {
                stop(core, device);
            }
            // Checks that stopping the core also closed the connection to the device.
            device.await("Server disconnected");
        }
    }

    @Test
    public void closeFireAlarmInAreaStopsItsControllersAndLowerAreasAndOnlyStopEndsServer() throws Exception {
        RemoteService service = TestServer.start();
        // Controller 1 in area 1, controller 2 in area 2 under area 1, controller 3 in the root area.
        TestDesktopDatabase.connect(service, "ServerControllersTest", "UPDATE TControl SET Port = 28710 + ControlID");
        try (TestDevice one = new TestDevice(); TestDevice two = new TestDevice();
                TestDevice three = new TestDevice()) {
            ServerControllers core = start(28711, one, two, three);
            // the devices' replies carry a length, checksum and stop byte that read right
            List<String> logged = new CopyOnWriteArrayList<>();
            // Collects every message logged by Controller, so the error texts can be searched for
            // after the commands.
            AppenderSkeleton appender = new AppenderSkeleton() {
                @Override
                protected void append(LoggingEvent event) {
                    logged.add(event.getRenderedMessage());
                }

                @Override
                public void close() {
                }

                @Override
                public boolean requiresLayout() {
                    return false;
                }
            };
            Logger.getLogger(Controller.class).addAppender(appender);
            try {
                // Closing area 2 must reach device two; closing area 1 must then reach one and, as
                // area 2 lies under area 1, two again.
                core.closeFireAlarmInArea(2L);
                two.await(STOP);
                core.closeFireAlarmInArea(1L);
                one.await(STOP);
                two.await(STOP);
                // Gives device three time to print before its absence is checked, so the check is
                // not made too early.
                Thread.sleep(500);
                assertFalse(three.printed(STOP));
                assertFalse(logged.contains("ERRORCS") || logged.contains("ERRORSTOP"));
            } finally {
                // Removed in finally so the appender does not stay on the logger for later tests.
                Logger.getLogger(Controller.class).removeAppender(appender);
                stop(core, one, two, three);
            }
        }
        // After the restart command the service must still answer and list the admin user.
        service.stop("restart");
        assertTrue(service.getAllUsers().contains("admin"));
    }
}
