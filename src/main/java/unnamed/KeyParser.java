/*
 * Turns a PEM public key into an RSAPublicKey by stripping the armour lines and decoding the
 * base64 body as X.509 key data.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class KeyParser {
    public static RSAPublicKey parseRsaPublicKey(String pem) throws GeneralSecurityException {
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        // The MIME decoder skips line breaks in the body, and a key that is not RSA fails in the
        // RSA KeyFactory.
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
    }
}
