package ui;

import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import connect.RmiConnection;

import rmi.RemoteService;
import server.Starter;
import server.TestServer;

/**
 * Opens the configurator's LoginUI in the test JVM, against the server that TestServer starts,
 * as a browser tab would: one session, one UI, the UI's navigator.
 */
public class TestUi {

    /** A session without a servlet: its lock is its own, access() runs at once under it. */
    private static class Session extends VaadinSession {
        private static final long serialVersionUID = 1L;
        private final ReentrantLock lock = new ReentrantLock();

        Session() {
            super(null);
        }

        @Override
        public Lock getLockInstance() {
            return lock;
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public Future<Void> access(Runnable runnable) {
            lock();
            try {
                runnable.run();
            } finally {
                unlock();
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    public static RemoteService server(boolean licenseValidated) throws Exception {
        RemoteService service = TestServer.start();
        Starter.licenseValidated = licenseValidated;
        return service;
    }

    /**
     * Until closed, the configurator's calls of the named server methods fail as when the server
     * cannot be reached; its other calls reach the server.
     */
    public static AutoCloseable unreachable(String... methods) throws Exception {
        RmiConnection.getInstance();
        Field field = RmiConnection.class.getDeclaredField("service");
        field.setAccessible(true);
        Object service = field.get(null);
        field.set(null, Proxy.newProxyInstance(RemoteService.class.getClassLoader(),
                new Class<?>[] {RemoteService.class}, (proxy, method, args) -> {
                    if (Arrays.asList(methods).contains(method.getName())) {
                        throw new ConnectException("Connection refused to host: 127.0.0.1");
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        return () -> field.set(null, service);
    }

    /** A new tab on http://localhost:8088/. */
    public static LoginUI open() throws Exception {
        // The previous tab's session is let go, so that server events on their way to it (one
        // broadcaster thread serves every UI) do not wait for this thread.
        if (VaadinSession.getCurrent() instanceof Session) {
            ReentrantLock previous = ((Session) VaadinSession.getCurrent()).lock;
            while (previous.isHeldByCurrentThread()) {
                previous.unlock();
            }
        }
        VaadinSession session = new Session();
        VaadinSession.setCurrent(session);
        session.lock();
        LoginUI ui = new LoginUI();
        ui.setSession(session);
        UI.setCurrent(ui);
        Field location = Page.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(ui.getPage(), URI.create("http://localhost:8088/"));
        ui.init(null);
        ui.getNavigator().navigateTo("");
        return ui;
    }

    /** Logs in through the login view. */
    public static LoginUI login(String user, String password) throws Exception {
        LoginUI ui = open();
        find(ui, com.vaadin.ui.TextField.class, "User:").setValue(user);
        find(ui, com.vaadin.ui.PasswordField.class, "Password:").setValue(password);
        find(ui, com.vaadin.ui.Button.class, "Login").click();
        return ui;
    }

    public static <T extends Component> T find(Component root, Class<T> type, String caption) {
        List<T> found = findAll(root, type, c -> caption.equals(c.getCaption()));
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " \"" + caption + "\"");
        }
        return found.get(0);
    }

    public static <T extends Component> List<T> findAll(Component root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        if (root instanceof UI) {
            for (Component window : ((UI) root).getWindows()) {
                collect(window, type, test, found);
            }
        }
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof HasComponents) {
            for (Component child : (HasComponents) c) {
                collect(child, type, test, found);
            }
        }
    }

    /** Captions of the notifications shown since the last call. */
    @SuppressWarnings("unchecked")
    public static List<String> notifications(UI ui) throws Exception {
        Field field = Page.class.getDeclaredField("notifications");
        field.setAccessible(true);
        List<Notification> shown = (List<Notification>) field.get(ui.getPage());
        List<String> captions = new ArrayList<>();
        if (shown != null) {
            for (Notification n : shown) {
                captions.add(n.getCaption());
            }
            shown.clear();
        }
        return captions;
    }

    /** Waits up to 15 s, with the session unlocked so that loader threads and server events get in. */
    public static void waitFor(UI ui, BooleanSupplier condition) throws Exception {
        VaadinSession session = ui.getSession();
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            session.unlock();
            Thread.sleep(100);
            session.lock();
        }
    }
}
