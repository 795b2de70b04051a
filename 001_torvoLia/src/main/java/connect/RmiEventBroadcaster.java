package connect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Hands the server events that RmiConnection receives to every registered UI. Events are passed
 * on in arrival order from one thread of their own, so the server thread that published an event
 * never waits for the web UIs.
 */
public class RmiEventBroadcaster {

	private static final Logger logger = Logger.getLogger(RmiEventBroadcaster.class);

	private static final List<BroadcastListener> listeners = new CopyOnWriteArrayList<>();
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Implemented by each UI that shows server events.
	 */
	public interface BroadcastListener {
		void receiveBroadcast(Object event);
	}

	public static void register(BroadcastListener listener) {
		listeners.add(listener);
	}

	public static void unregister(BroadcastListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A listener that fails is logged and the others still get the event.
	 */
	public static void broadcast(final Object event) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (BroadcastListener listener : listeners) {
					try {
						listener.receiveBroadcast(event);
					} catch (RuntimeException e) {
						logger.error("", e);
					}
				}
			}
		});
	}
}
