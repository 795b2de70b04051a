/*
 * Checked exception whose only content is the message passed to it.
 */
package exception;

public class NotEnoughPermissionsException extends Exception {
    public NotEnoughPermissionsException(String s){
        super(s);
    }
}
