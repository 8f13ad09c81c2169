package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class RenewalInfo implements Payload {
    public PrivateKey privateKey;
    public ArrayList<X509Certificate> chain;
    public Payload responseKey;
    public RSAPublicKey publicKey;
    // The largest request payload sent under this identity
    public final int payloadLimit = 65536;

    // The active identity: its key, its issued chain and its response key
    public RenewalInfo(final PrivateKey privateKey, final ArrayList<X509Certificate> chain, final Payload responseKey) {
        this.privateKey = privateKey;
        this.chain = chain;
        this.responseKey = responseKey;
    }

    // A response key held in the keystore
    public RenewalInfo(final PrivateKey privateKey, final RSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public RSAPublicKey publicKey() {
        return this.publicKey;
    }

    @Override
    public PrivateKey privateKey() {
        return this.privateKey;
    }
}
