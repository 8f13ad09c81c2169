/*
 * Supplies ResponseWrapper's cipher by deriving the AES key from an RSA signature. SHA256withRSA
 * signatures are deterministic, so the same key pair and context rebuild the same AES key. That is
 * what lets unwrap open what wrap sealed.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

// The wrapping key is the SHA-256 of the mTLS key's deterministic PKCS#1 signature over its public key and the context
public final class RsaResponseWrapper extends ResponseWrapper {
    public final PrivateKey privateKey;
    public final RSAPublicKey publicKey;

    public RsaResponseWrapper(final PrivateKey privateKey, final RSAPublicKey publicKey) {
        super(new SecureRandom());
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public Cipher cipher(final byte[] context, final byte[] nonce) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(this.privateKey);
        // The public key goes first, then the context; changing either input or their order
        // changes the derived key, and data wrapped earlier can no longer be opened.
        signature.update(this.publicKey.getEncoded());
        signature.update(context);
        final byte[] signed = signature.sign();
        try {
            // The 32-byte digest is the AES-256 key; derivedCipher wipes it, and the finally block
            // wipes the signature.
            return this.derivedCipher(MessageDigest.getInstance("SHA-256").digest(signed), nonce);
        } finally {
            Arrays.fill(signed, (byte) 0);
        }
    }
}
