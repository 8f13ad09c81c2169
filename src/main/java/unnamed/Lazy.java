/*
 * Builds a SigningContext from a public key, a key id and a purpose, and does nothing more.
 */
package unnamed;

import java.security.interfaces.RSAPublicKey;

public abstract class Lazy {
    public static SigningContext createContext(final RSAPublicKey publicKey, final String keyId, final Purpose purpose) {
        return new SigningContext(publicKey, keyId, purpose);
    }
}
