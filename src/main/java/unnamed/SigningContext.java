package unnamed;

import java.security.interfaces.RSAPublicKey;

// A public key as the server knows it: its key id and what it is used for
public final class SigningContext {
    public final RSAPublicKey publicKey;
    public final String keyId;
    public final Purpose purpose;

    public SigningContext(final RSAPublicKey publicKey, final String keyId, final Purpose purpose) {
        this.publicKey = publicKey;
        this.keyId = keyId;
        this.purpose = purpose;
    }
}
