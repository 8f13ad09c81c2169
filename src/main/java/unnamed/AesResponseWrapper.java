/*
 * Builds AES/GCM ciphers over one keystore secret key, where a null nonce selects encryption and a
 * given nonce selects decryption, and every cipher authenticates a caller-supplied context.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// A keystore AES key wraps directly; the keystore picks each encryption's nonce
public final class AesResponseWrapper extends ResponseWrapper {
    public final int version;
    public final SecretKey wrappingKey;

    public AesResponseWrapper(final int version, final SecretKey wrappingKey, final SecureRandom random) {
        super(random);
        this.version = version;
        this.wrappingKey = wrappingKey;
    }

    @Override
    public Cipher cipher(final byte[] context, final byte[] nonce) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode takes no parameters, so the provider picks a fresh IV, which must be read
        // from the returned cipher to decrypt later.
        if (nonce == null) {
            cipher.init(Cipher.ENCRYPT_MODE, this.wrappingKey);
        } else {
            // Decryption reuses the IV from encryption, with a 128-bit tag length.
            cipher.init(Cipher.DECRYPT_MODE, this.wrappingKey, new GCMParameterSpec(128, nonce));
        }
        // The context is authenticated, not encrypted; a different context at decryption fails the
        // tag check.
        cipher.updateAAD(context);
        return cipher;
    }
}
