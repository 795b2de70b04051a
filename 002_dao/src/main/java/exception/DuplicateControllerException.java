/*
 * Checked exception without message or cause; its type is its only content.
 */
package exception;

public class DuplicateControllerException extends Exception {
    public DuplicateControllerException(){}
}
