/*
 * Checked exception signalling a missing device; its constructors pass the message and cause
 * straight to Exception.
 */
package exception;

public class DeviceNotExistsException extends Exception {
    public DeviceNotExistsException(){}
    public DeviceNotExistsException(String s){
        super(s);
    }
    public DeviceNotExistsException(String s, Throwable cause){
        super(s, cause);
    }
    public DeviceNotExistsException(Throwable cause){
        super(cause);
    }
}
