package rmi.events;

import java.io.Serializable;

/**
 * Tells the web clients that the controllers or their connections changed.
 */
public class ControllersRefreshEvent implements Serializable {
	private static final long serialVersionUID = 1L;
}
