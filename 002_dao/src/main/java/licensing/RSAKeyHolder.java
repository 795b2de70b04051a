/*
 * Supplies the RSA public key shared by RSAEncoder and RSADecoder, building it from the embedded
 * Base64 X.509 encoding on first use and caching it.
 */
package licensing;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSAKeyHolder {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo3SAFpcP1pa4M/c/aXP2bPntBeb/ioCZ9jrCDgCVZtj+jrmXJsF5N9Oj+JI2oXMxgbuiVSO88e9TiH/tCQNDc+tT+JvHY/PrrsBQz9IgSepCyu6M6dFDWnkn6dT/1trSSO/X0sBqLjXIOu1zdkL+uwvUVBNNyxhZNB/V/l1mrQZoAwsolx0dB7hcffovt/RAD2t2cB4wwsxI3cHFF/JO5IOta3mnd/mee2D1vuVBzvwuLeaOhepOme3aPZ9qDs+sha9xlt8ppjmnf4w7vmaOdBLo3q2g4zhl6wkxsUFglgjnX3RTV4157pWyJfP9cSNeU0m0d+F/xzNgbLoXgSGrDQIDAQAB";
    private static PublicKey publicKeyObject;

    public static PublicKey getPublicKey() throws CipherGenerationException {
        try {
            // Not synchronized: concurrent first calls may each build a key, but the results are
            // equal, so either can be kept.
            if (publicKeyObject == null) {
                publicKeyObject = buildPublicKey();
            }

            return publicKeyObject;
        } catch (Exception e) {
            // Any build failure, such as a malformed encoding, surfaces as
            // CipherGenerationException with the original message.
            throw new CipherGenerationException(e.getMessage());
        }
    }

    private static PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        // The constant is Base64 text of an X.509 SubjectPublicKeyInfo structure, which
        // X509EncodedKeySpec expects.
        byte[] keyBytes = Base64.getDecoder().decode(PUBLIC_KEY.getBytes("utf-8"));

        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(spec);
    }
}
