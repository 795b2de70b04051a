package dataType;

/**
 * State of the controllers server: START and STOP are requests, the others what it is doing.
 */
public enum SrvStatusE {
    INIT,
    START,
    STARTING,
    STARTED,
    STOP,
    STOPPING,
    STOPPED
}
