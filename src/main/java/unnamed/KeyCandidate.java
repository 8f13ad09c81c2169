/*
 * Supplies a key pair through Payload from one of two sources: keys held directly, together with
 * an alias and a certificate chain, or a WrappedKeyFile whose private key is opened with a
 * ResponseWrapper. Each constructor sets the other source's fields to null. The accessors choose
 * the source by whether wrappedFile is non-null.
 */
package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class KeyCandidate implements Payload {
    public final String alias;
    public final PrivateKey privateKey;
    public final RSAPublicKey publicKey;
    public final ArrayList<X509Certificate> chain;
    public final WrappedKeyFile wrappedFile;
    public final ResponseWrapper wrapper;

    // A staged renewal key with its attestation chain
    public KeyCandidate(final String alias, final PrivateKey privateKey, final RSAPublicKey publicKey, final ArrayList<X509Certificate> chain) {
        this.alias = alias;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.chain = chain;
        this.wrappedFile = null;
        this.wrapper = null;
    }

    // A response key in the wrapped file, opened by the wrapper
    public KeyCandidate(final WrappedKeyFile wrappedFile, final ResponseWrapper wrapper) {
        this.alias = null;
        this.privateKey = null;
        this.publicKey = null;
        this.chain = null;
        this.wrappedFile = wrappedFile;
        this.wrapper = wrapper;
    }

    @Override
    public RSAPublicKey publicKey() {
        // If a null wrappedFile is passed to the second constructor, both accessors fall back to
        // the direct fields, which are null there.
        return this.wrappedFile != null ? this.wrappedFile.publicKey() : this.publicKey;
    }

    @Override
    public PrivateKey privateKey() {
        // The wrapped file is asked for the private key on every call, using the stored wrapper.
        return this.wrappedFile != null ? this.wrappedFile.privateKey(this.wrapper) : this.privateKey;
    }
}
