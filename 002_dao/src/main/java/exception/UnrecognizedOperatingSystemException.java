/*
 * Checked exception whose only content is the message passed to it.
 */
package exception;

public class UnrecognizedOperatingSystemException extends Exception {
    public UnrecognizedOperatingSystemException(String s){
        super(s);
    }
}
