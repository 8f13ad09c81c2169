/*
 * Groups the keys an installation works with: the mTLS key pair with its X.509 chain, a response
 * key and its kind, and two SigningContext values, one stored as the signing context and one as
 * the encryption context. The constructor only stores references, so the ArrayList chain stays
 * shared with the caller and can still change.
 */
package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class InstallationKeys {
    public final PrivateKey mtlsPrivateKey;
    public final RSAPublicKey mtlsPublicKey;
    public final ArrayList<X509Certificate> mtlsCertificateChain;
    /**
     * Payload hands out its key pair through publicKey and privateKey, as KeyCandidate shows.
     */
    public final Payload responseKey;
    public final ResponseKeyKind responseKeyKind;
    public final SigningContext signingContext;
    public final SigningContext encryptionContext;

    public InstallationKeys(final PrivateKey mtlsPrivateKey, final RSAPublicKey mtlsPublicKey, final ArrayList<X509Certificate> mtlsCertificateChain,
                            final Payload responseKey, final ResponseKeyKind responseKeyKind, final SigningContext signingContext, final SigningContext encryptionContext) {
        this.mtlsPrivateKey = mtlsPrivateKey;
        this.mtlsPublicKey = mtlsPublicKey;
        this.mtlsCertificateChain = mtlsCertificateChain;
        this.responseKey = responseKey;
        this.responseKeyKind = responseKeyKind;
        this.signingContext = signingContext;
        this.encryptionContext = encryptionContext;
    }
}
