/*
 * Checked exception that carries no message or cause, only its type.
 */
package exception;

public class DeviceNotConnectedException extends Exception {
    public DeviceNotConnectedException(){}
}
