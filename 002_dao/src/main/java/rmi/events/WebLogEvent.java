/*
 * Serializable value pairing a time with a log message; the constructor sets both once and the
 * getters only read them afterwards.
 */
package rmi.events;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry for the web log table.
 */
public class WebLogEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date time;
	private String message;

	public WebLogEvent(Date time, String message) {
		this.time = time;
		this.message = message;
	}

	public Date getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}
}
