/*
 * Checks the RemoteService calls that read and write the desktop application database. It runs
 * them once on the SQL Server database made by TestDesktopDatabase and once on an MS Access file
 * built here. Both tests share one server, so the selected desktop database is whichever the last
 * test connected. The first test counts connection-checking threads after reconnecting and
 * compares employees, departments, areas and notification methods with the sample rows. The second
 * builds a minimal Access schema and connects to it. It then checks that the server added the
 * notification tables and that settings can be saved, even after one of those tables is dropped.
 */
package rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;
import entity.desktopApplicationDB.TArea;
import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TEventType;
import entity.desktopApplicationDB.TNotificationMethods;
import entity.desktopApplicationDB.TNotificationSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import server.TestDesktopDatabase;
import server.TestServer;

/**
 * The public calls on the desktop application's database, against the MS SQL Server stand-in and
 * an MS Access file.
 */
public class DesktopDatabaseCallsTest {

    /**
     * Shared by both tests; TestServer.start returns the same service for the whole JVM.
     */
    private static RemoteService service;

    @BeforeClass
    public static void startServer() throws Exception {
        service = TestServer.start();
    }

    /**
     * Throws if no area has the id, failing the test.
     */
    private static TArea area(List<TArea> areas, long id) {
        return areas.stream().filter(a -> a.getId() == id).findFirst().get();
    }

    /** Threads that check the desktop database connection. */
    private static long connectionCheckThreads() {
        // Counts live threads with a stack frame in a nested or anonymous class of DBConnection,
        // recognised by the '$' after the outer class name.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(DBConnection.class.getName() + "$"))).count();
    }

    @Test
    public void callsWithoutAScreenReturnTheStoredData() throws Exception {
        TestDesktopDatabase.connect(service, "DesktopDatabaseCallsTest");
        // connecting again leaves one thread that checks the connection
        service.updateDesktopApplicationDBInfo(service.getDesktopApplicationDatabases().stream()
                .filter(DesktopApplicationDB::isSelected).findFirst().get());
        // Polls for up to 10 s because the thread of the earlier connection may take a while to
        // end; the assertion below then fails if any number other than one remains.
        long end = System.currentTimeMillis() + 10000;
        while (connectionCheckThreads() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(1, connectionCheckThreads());
        assertEquals(6, service.getAllEmployees().size());
        Map<String, String> departments = new HashMap<>();
        Map<String, Integer> colleagues = new HashMap<>();
        // The maps are keyed by name, so an employee name that appears twice keeps only its last
        // entry.
        for (TEmployee employee : service.getEmployeesWithDepartments()) {
            departments.put(employee.getName(), employee.getDepartment().getDeptName());
            colleagues.put(employee.getName(), employee.getDepartment().getEmployees().size());
        }
        assertEquals(Arrays.asList("Class 1A", "Class 1B", "Teachers", "All"), Arrays.asList(departments.get("Anna"),
                departments.get("Liga"), departments.get("Peteris"), departments.get("Marta")));
        // Each number is the size of that person's department employee list, e.g. 2 for Anna means
        // Class 1A holds two employees.
        assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(colleagues.get("Anna"), colleagues.get("Liga"),
                colleagues.get("Peteris"), colleagues.get("Marta")));

        List<TArea> areas = service.getAllAreas();
        assertEquals(3, areas.size());
        // Area 0 is the root: it holds the Sports hall controller and has area 1 as its only lower
        // area.
        TArea root = area(areas, 0);
        assertEquals("Sports hall", root.getControllers().get(0).getName());
        assertEquals(Collections.singletonList(area(areas, 1)), root.getLowerLevelAreas());
        assertEquals("First floor", area(areas, 1).getLowerLevelAreas().get(0).getName());
        assertEquals("Main entrance", area(areas, 1).getControllers().get(0).getName());

        // Ids are collected in the order returned, so the check also requires method 1 before
        // method 2.
        List<Long> methods = new ArrayList<>();
        service.getNotificationMethods().forEach(m -> methods.add(m.getId()));
        assertEquals(Arrays.asList(1L, 2L), methods);
    }

    @Test
    public void msAccessFileIsBroughtUpToDateAndConnected() throws Exception {
        // Deleting first makes every run start from a new file; delete returns false without error
        // when there is none.
        File file = new File(System.getProperty("user.home"), "DesktopDatabaseCallsTest.accdb");
        file.delete();
        String url = "jdbc:ucanaccess://" + file.getPath();
        StringBuilder employee = new StringBuilder("CREATE TABLE TEmployee (EmployeeID LONG PRIMARY KEY, "
                + "EmployeeCode TEXT(50), EmployeeName TEXT(50), EnglishName TEXT(50), CardNo TEXT(20), Pin TEXT(20), "
                + "Birthday DATETIME, Certificate TEXT(50), Home TEXT(100), Phone TEXT(50), Email TEXT(100), Car TEXT(50), "
                + "JobID LONG, DeptID LONG, RegDate DATETIME, EndDate DATETIME, AccessID LONG, LeaveDate DATETIME, "
                + "Password TEXT(50), MapID LONG, XPoint LONG, YPoint LONG, OwnerDoor LONG, LastEventID LONG, "
                + "Event2EmpID LONG, TimeStampx DATETIME, [TimeStamp] DATETIME, Deleted YESNO");
        // Spare1 to Spare7, then Note1 and Note2 in the execute below, complete the column list of
        // TEmployee.
        for (int i = 1; i <= 7; i++) {
            employee.append(", Spare" + i + " TEXT(50)");
        }
        // newdatabaseversion makes UCanAccess create the missing file as an Access 2010 database.
        try (Connection c = DriverManager.getConnection(url + ";newdatabaseversion=V2010"); Statement s = c.createStatement()) {
            s.execute(employee + ", Note1 MEMO, Note2 MEMO)");
            s.execute("CREATE TABLE TDeptA (DeptID LONG PRIMARY KEY, DeptName TEXT(50), UpperDeptID LONG)");
            s.execute("CREATE TABLE TDoor (DoorID LONG PRIMARY KEY, ControlID LONG, DoorName TEXT(50), DoorAddress LONG)");
            s.execute("CREATE TABLE TEventType (EventID INTEGER NOT NULL, Event TEXT(50))");
            s.execute("INSERT INTO TEventType VALUES (11, 'Entrance')");
            s.execute("INSERT INTO TDeptA VALUES (2, 'Class 1A', 0)");
            // Anna belongs to department 2, Class 1A, which the first assertion after connecting
            // reads back.
            s.execute("INSERT INTO TEmployee (EmployeeID, EmployeeName, CardNo, DeptID, Deleted) VALUES (1, 'Anna', '100001', 2, false)");
        }
        DesktopApplicationDB db = new DesktopApplicationDB();
        db.setRdbmsName("MS Access");
        db.setAccessDBFilePath(file.getPath());
        // The test creates no notification tables, so those read below must come from this
        // connect.
        service.updateDesktopApplicationDBInfo(db);

        TEmployee anna = service.getEmployeeInfo(1);
        assertEquals("Class 1A", anna.getDepartment().getDeptName());
        assertFalse(anna.getNotificationsEnabled());
        // The method and event type carry only ids: 2 for the method, and 11, the Entrance row
        // inserted above, for the event type.
        TNotificationSettings setting = new TNotificationSettings(anna, new TNotificationMethods(), new TEventType());
        setting.getNotificationMethod().setId(2L);
        setting.getEventType().setId(11L);
        service.saveNotificationSettings(Collections.singletonList(setting));
        assertEquals(2L, (long) service.getEmployeeNotificationSettings(1).get(0).getNotificationMethod().getId());
        // Opened on the file directly, not through the service, to read the method names the
        // server wrote, in id order.
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                ResultSet methods = s.executeQuery("SELECT Name FROM TNotificationMethods ORDER BY NotificationMethodID")) {
            methods.next();
            assertEquals("Email", methods.getString(1));
            methods.next();
            assertEquals("SMS", methods.getString(1));
        }

        // a run that stopped after adding TEventType's primary key is completed by the next one
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // Dropping TNotificationSettings leaves the file partly updated, so the next connect
            // must create the table again.
            s.execute("DROP TABLE TNotificationSettings");
        }
        service.updateDesktopApplicationDBInfo(db);
        service.saveNotificationSettings(Collections.singletonList(setting));
        // One setting means the recreated table holds only the row just saved.
        assertEquals(1, service.getEmployeeNotificationSettings(1).size());
    }
}
