package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class AttestedKey {
    public final PrivateKey privateKey;
    public final RSAPublicKey publicKey;
    public final ArrayList<X509Certificate> chain;

    public AttestedKey(final PrivateKey privateKey, final RSAPublicKey publicKey, final ArrayList<X509Certificate> chain) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.chain = chain;
    }
}
