package rmi;

import java.util.Observable;

import rmi.events.DatabaseConnectionEvent;

/**
 * Single point where server parts publish events for the web clients. Observers are notified on
 * the publishing thread.
 */
public class RmiEventTransmitter extends Observable {

	private static final RmiEventTransmitter instance = new RmiEventTransmitter();

	private RmiEventTransmitter() {
	}

	public static RmiEventTransmitter getInstance() {
		return instance;
	}

	public void addEvent(Object event) {
		setChanged();
		notifyObservers(event);
	}

	public void sendDBConnectEvent() {
		addEvent(new DatabaseConnectionEvent(DatabaseConnectionEvent.Type.CONNECTED));
	}

	public void sendDBDisconnectEvent() {
		addEvent(new DatabaseConnectionEvent(DatabaseConnectionEvent.Type.DISCONNECTED));
	}
}
