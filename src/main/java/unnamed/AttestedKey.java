/*
 * Holds one of two shapes: a private key with its RSA public key and certificate chain, or signing
 * key material with the attestation JSON for enrollment. Closing clears that JSON in place.
 */
package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class AttestedKey implements AutoCloseable {
    public final PrivateKey privateKey;
    public final RSAPublicKey publicKey;
    public final ArrayList<X509Certificate> chain;
    public final KeyMaterial keyMaterial;
    public final JsonObject attestationData;

    /**
     * This shape leaves keyMaterial and attestationData null, so close does nothing.
     */
    public AttestedKey(final PrivateKey privateKey, final RSAPublicKey publicKey, final ArrayList<X509Certificate> chain) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.chain = chain;
        this.keyMaterial = null;
        this.attestationData = null;
    }

    // A new installation key as enrollment sends it: its signing material and attestation data
    public AttestedKey(final KeyMaterial keyMaterial, final JsonObject attestationData) {
        // The private key is lifted from the material so both shapes expose it; publicKey and
        // chain stay null.
        this.privateKey = keyMaterial.privateKey;
        this.publicKey = null;
        this.chain = null;
        this.keyMaterial = keyMaterial;
        this.attestationData = attestationData;
    }

    @Override
    public void close() {
        if (this.attestationData != null) {
            // Clears the shared entries, so every other holder of the same JsonObject also sees it
            // empty.
            this.attestationData.entries.clear();
        }
    }
}
