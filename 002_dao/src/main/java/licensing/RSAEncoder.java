/*
 * Encrypts a string with the RSA public key from RSAKeyHolder, using the platform default charset
 * for its bytes, and returns the raw ciphertext; any failure is logged and rethrown as
 * CipherGenerationException carrying only the message.
 */
package licensing;

import java.security.PublicKey;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class RSAEncoder {
    private static final Logger logger = Logger.getLogger(RSAEncoder.class);

    public static byte[] encode(String input) throws CipherGenerationException {
        try {
            PublicKey publicKey = RSAKeyHolder.getPublicKey();
            Cipher rsaCipher = Cipher.getInstance("RSA");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] textBytes = input.getBytes();

            return rsaCipher.doFinal(textBytes);
        } catch (Exception e) {
            logger.error("", e);
            throw new CipherGenerationException(e.getMessage());
        }
    }
}
