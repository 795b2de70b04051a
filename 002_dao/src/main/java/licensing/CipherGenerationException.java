/*
 * Checked exception whose only content is the message passed to it.
 */
package licensing;

public class CipherGenerationException extends Exception {
    public CipherGenerationException(String s) {
        super(s);
    }
}
