package dataType;

import java.io.Serializable;

/**
 * Connection data and run-time state of one controller. The same object is kept by the running
 * Controller and sent to the web configurator over RMI.
 */
public class ControllerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String ip;
    public int port;
    public int portVirtual;
    public boolean isActive;
    /** Name from the desktop application database, when known; empty otherwise. */
    public String name = "";
    /** Number of desktop clients connected to the virtual port. */
    public int numVConn;

    private volatile ControllerConnectionStatusEnum connectionStatus = ControllerConnectionStatusEnum.NOINIT;
    private volatile long lastCloseFireAlarmEventTime;

    public ControllerInfo() {
    }

    /**
     * A new, active controller that is not connected yet.
     */
    public ControllerInfo(String ip, int port, int portVirtual) {
        this.ip = ip;
        this.port = port;
        this.portVirtual = portVirtual;
        this.isActive = true;
    }

    public ControllerInfo(int id, String ip, int port, int portVirtual,
                          ControllerConnectionStatusEnum connectionStatus, boolean isActive) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.portVirtual = portVirtual;
        this.connectionStatus = connectionStatus;
        this.isActive = isActive;
    }

    public ControllerConnectionStatusEnum getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ControllerConnectionStatusEnum connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Epoch milliseconds of the last fire alarm close sent to this controller (0 if none).
     */
    public long getLastCloseFireAlarmEventTime() {
        return lastCloseFireAlarmEventTime;
    }

    public void setLastCloseFireAlarmEventTime(long lastCloseFireAlarmEventTime) {
        this.lastCloseFireAlarmEventTime = lastCloseFireAlarmEventTime;
    }
}
