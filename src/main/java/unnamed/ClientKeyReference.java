package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

// The client's signing key, named by the SHA-256 of its SubjectPublicKeyInfo.
public final class ClientKeyReference {
    public final String thumbprint;

    public ClientKeyReference(PublicKey publicKey) throws NoSuchAlgorithmException {
        this.thumbprint = Encoding.encode(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
    }
}
