/*
 * Bundles a private key with a SigningAlgorithm and a ClientKeyReference, stored exactly as passed
 * to the constructor.
 */
package unnamed;

import java.security.PrivateKey;

public final class KeyMaterial {
    public final SigningAlgorithm signingAlgorithm;
    public final PrivateKey privateKey;
    public final ClientKeyReference clientKey;

    public KeyMaterial(SigningAlgorithm signingAlgorithm, PrivateKey privateKey, ClientKeyReference clientKey) {
        this.signingAlgorithm = signingAlgorithm;
        this.privateKey = privateKey;
        this.clientKey = clientKey;
    }
}
