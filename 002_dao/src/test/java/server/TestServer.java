package server;

import java.io.File;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;

import rmi.RemoteService;

/**
 * Starts the server once per test JVM the way a user does (Starter.main in the working directory
 * that surefire sets) and looks up its RMI service the way the web app does.
 */
public class TestServer {

    private static RemoteService service;

    public static synchronized RemoteService start() throws Exception {
        if (service == null) {
            Thread main = new Thread(() -> {
                try {
                    Starter.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "Starter");
            main.setDaemon(true);
            main.start();
            long end = System.currentTimeMillis() + 60000;
            boolean web = new File("webapps/web-controller-acm.war").exists();
            while (service == null) {
                try {
                    if (web) {
                        new Socket("127.0.0.1", 8088).close();
                    }
                    service = (RemoteService) LocateRegistry.getRegistry("127.0.0.1", 1099)
                            .lookup("rmi://127.0.0.1:1099/srv");
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
        }
        return service;
    }
}
