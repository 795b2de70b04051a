package rmi.events;

import java.io.Serializable;

/**
 * State of the connection to the desktop application's database.
 */
public class DatabaseConnectionEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private Type type;

	public DatabaseConnectionEvent(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		CONNECTED, DISCONNECTED;
	}
}
