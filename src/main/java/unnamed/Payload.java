package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

// The response-decryption key pair, wherever it is stored
public interface Payload {
    RSAPublicKey publicKey();

    PrivateKey privateKey();

    // Base64url SHA-256 over the public key's SubjectPublicKeyInfo
    default String keyId() {
        try {
            return Encoding.encode(MessageDigest.getInstance("SHA-256").digest(this.publicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
