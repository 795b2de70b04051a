/*
 * Program entry point. It first prepends an architecture-specific native library directory to
 * java.library.path and resets the JVM's cached copy of that path. It then reads config.txt, and
 * when web is 1 it waits, starts the RMI service and starts Jetty serving the WAR at the root
 * path. After that it blocks until the license flag is true, starts all controllers and connects
 * the selected desktop database on a background thread, then joins Jetty. When web is not 1, main
 * returns after loading libraries and creating the ServerControllers.
 */
package server;

import database.configuratorDB.ConnectH2;
import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.DesktopApplicationDB;

import exception.UnrecognizedOperatingSystemException;

import java.io.File;
import java.lang.reflect.Field;
import java.rmi.registry.Registry;

import licensing.LicenseKeyValidator;
import licensing.LicensingUtils;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import pserver.ServerControllers;

import rmi.RemoteServiceImpl;

public class Starter {

    /**
     * Taken from config.txt in main and used only for the Jetty server.
     */
    private static int port = 0;
    private static final int WAIT_TIME = 5000;
    private static final String fileName = "webapps/web-controller-acm.war";
    private static final Logger logger = Logger.getLogger(Starter.class);

    /**
     * Public and static so that other code can set it to true and release the wait loop in
     * startServerAfterLicenseKeyValidation.
     */
    public static boolean licenseValidated = false;
    private static ServerControllers serverControllers;

    public static void main(String[] args) throws Exception {

        loadDllFiles();

        serverControllers = new ServerControllers();

        ConfFile config = new ConfFile("config.txt");

        if (config.getWeb() == 1) {

            try {
                // Fixed five-second delay before the RMI service and the web server start.
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                logger.error("", e);
            }

            // Uses the standard RMI registry port, 1099.
            startRmiService();

            port = config.getPort();

            Server server = new Server(port);

            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");

            // When the WAR is missing, the error is logged and no web server or controllers start,
            // although the RMI service is already running.
            if (new File(fileName).exists()) {

                webapp.setWar(fileName);
                server.setHandler(webapp);

                try {

                    // Jetty starts before the license check, so the web application is reachable
                    // while main blocks waiting for validation. join runs only after the
                    // controllers have started.
                    server.start();

                    startServerAfterLicenseKeyValidation();

                    server.join();

                } catch (Exception e) {
                    logger.error("", e);
                }
            } else {
                logger.error("file " + fileName + " not exist");
                System.out.println("file " + fileName + " not exist");
            }
        }
    }

    private static void startRmiService() {
        RemoteServiceImpl serviceRMIlocal = new RemoteServiceImpl(Registry.REGISTRY_PORT, serverControllers);
        serviceRMIlocal.start();
    }

    /**
     * Checks the stored key once. If it is invalid, the method polls the static flag every second
     * with no limit, and startServer runs only after the flag becomes true. Because main calls
     * this on its own thread, main stays here until then.
     */
    private static void startServerAfterLicenseKeyValidation() throws Exception {

        String licenseKey = LicensingUtils.getLicenseKey();

        LicenseKeyValidator licenseKeyValidator = new LicenseKeyValidator();

        if (licenseKeyValidator.licenseIsValid(licenseKey)) {
            licenseValidated = true;
        }

        while (!licenseValidated) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("", e);
            }
        }

        startServer();
    }

    private static void loadDllFiles() throws Exception {

        logger.info("loadDllFiles => start");

        addDllFilesLocationToJavaLibraryPath();

        //this is required to make the newly used value of java.library.path (With the added location of dll files)
        //current java.library.path location will be replaced with new one
        reloadJavaLibraryPath();
    }

    private static void addDllFilesLocationToJavaLibraryPath() throws UnrecognizedOperatingSystemException {
        // Only "64" or "32" is accepted. Any other value throws, and main aborts before reading
        // the config. For example, with user.dir C:\app\bin on a 64-bit JVM the path becomes
        // C:\app\bin\..\lib\dll\x64.
        String jvmVersion = System.getProperty("sun.arch.data.model");
        String workingDirectory = System.getProperty("user.dir");
        String newPath = null;
        String separator = File.separator;
        if (jvmVersion.equals("64")) {
            newPath = workingDirectory + separator + ".." + separator + "lib" + separator + "dll" + separator + "x64";
        } else if (jvmVersion.equals("32")) {
            newPath = workingDirectory + separator + ".." + separator + "lib" + separator + "dll" + separator + "x86";
        } else {
            throw new UnrecognizedOperatingSystemException("Unknown operation system. sun.arch.data.model" + " == " + jvmVersion);
        }
        String libraryPath = System.getProperty("java.library.path");
        
        logger.info("DLL Path => " + newPath);
        
        // The contains check keeps the directory from being prepended twice. Entries are joined
        // with ";".
        if (!libraryPath.contains(newPath)) {
            libraryPath = newPath + ";" + libraryPath;
            System.setProperty("java.library.path", libraryPath);
        } else {
            logger.info("Existing java.library.path contains specified dll");
        }
    }

    private static void reloadJavaLibraryPath() throws NoSuchFieldException, IllegalAccessException {
        // Clearing ClassLoader's private cached sys_paths makes the next native load rebuild it
        // from java.library.path. Newer JVMs have no such field; startup then goes on.
        try {
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
        } catch (NoSuchFieldException e) {
            logger.warn("java.library.path cache not reset: " + e);
        }
        logger.info("Libraries loaded successfully");
    }

    /**
     * The controllers are started before the desktop database is connected. The connection runs on
     * its own thread so that this method returns and main can reach server.join.
     */
    private static void startServer() throws Exception {

        serverControllers.start();
        serverControllers.startAllController();

        new Thread(new Runnable() {
            @Override
            public void run() {
                createDesktopDBEntityManagerFactory();
            }
        }).start();
    }

    /**
     * When no desktop database is selected, DBConnection is never connected. ControllerService
     * checks for this case through entityManagerFactoryCreated.
     */
    private static void createDesktopDBEntityManagerFactory() {
        try {
            ConnectH2 db = new ConnectH2();
            DesktopApplicationDB selectedDB = db.getSelectedDesktopApplicationDB();

            if (selectedDB != null) {
                DBConnection.connect(selectedDB);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }
}
