package dataType;

/**
 * Connection state of a controller. The web status column shows CONNECTED as connected, NOINIT
 * as connecting and every other state as not connected.
 */
public enum ControllerConnectionStatusEnum {
    NOINIT,         // not connected yet
    CONNECTED,
    DISABLED,       // switched off by the user
    ERRCONN,        // cannot connect
    ERRCONN1,       // read error on an open connection
    SRVDISCONN,     // connection closed by the device
    FINISH,         // asked to stop
    FINISHED;       // thread has stopped

    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isConnecting() {
        return this == NOINIT;
    }

    public boolean isDisconnected() {
        return !isConnected() && !isConnecting();
    }
}
