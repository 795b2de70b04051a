/*
 * Decrypts license bytes with the RSA public key from RSAKeyHolder and turns the plaintext into a
 * string using the platform default charset; failures propagate to the caller.
 */
package licensing;

import java.security.PublicKey;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class RSADecoder {
    private static final Logger logger = Logger.getLogger(RSADecoder.class);

    public static String decode(byte[] input) throws Exception {
        PublicKey publicKey = RSAKeyHolder.getPublicKey();
        Cipher rsaCipher = Cipher.getInstance("RSA");
        rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);

        return new String(rsaCipher.doFinal(input));
    }
}
