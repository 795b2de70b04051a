package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DoorControllerStandIn;

/**
 * A door controller for tests: the device stand-in run as its own process on a free port, as a user
 * starts it. Lines typed go to its input; the lines it prints are kept until awaited.
 */
public class TestDevice implements AutoCloseable {

    public final int port;
    private final Process process;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public TestDevice() throws Exception {
        this(freePort());
    }

    public TestDevice(int port) throws Exception {
        this.port = port;
        String classPath = new File(DoorControllerStandIn.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).getPath();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                DoorControllerStandIn.class.getName(), String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                lines.add(e.toString());
            }
        }, "Device " + port);
        reader.setDaemon(true);
        reader.start();
        await("listening on " + port);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Types a command on the device's input, e.g. "fire" or "entrance 100001". */
    /** A desktop client on a controller's virtual port, once the server listens there. */
    public static Socket client(int virtualPort) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket("127.0.0.1", virtualPort);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public void type(String command) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((command + "\n").getBytes());
        in.flush();
    }

    /** Waits up to 15 s for a printed line containing text; that line and the ones before it are dropped. */
    public void await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    lines.subList(0, i + 1).clear();
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Device " + port + " did not print \"" + text + "\": " + lines);
    }

    /** Whether a line not yet awaited contains text. */
    public boolean printed(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
