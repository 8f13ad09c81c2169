package unnamed;

import android.security.keystore.KeyProperties;

public enum KeyUsage {
    // Raw RSA "encryption" with the private key is signing to the keystore, so TLS needs no decrypt purpose
    MTLS_JWS(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY),
    RESPONSE_DECRYPTION(KeyProperties.PURPOSE_DECRYPT);

    public final int purposes;

    KeyUsage(final int purposes) {
        this.purposes = purposes;
    }
}
