package unnamed;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Wraps with AES-GCM under a key only this installation's keystore can give
public abstract class ResponseWrapper {
    public final SecureRandom random;

    protected ResponseWrapper(final SecureRandom random) {
        this.random = random;
    }

    // A cipher bound to context; a null nonce starts an encryption
    public abstract Cipher cipher(byte[] context, byte[] nonce) throws GeneralSecurityException;

    public final WrappedKey wrap(final byte[] data, final byte[] context) throws GeneralSecurityException {
        final Cipher cipher = this.cipher(context, null);
        return new WrappedKey(cipher.getIV(), cipher.doFinal(data));
    }

    public final byte[] unwrap(final WrappedKey wrapped, final byte[] context) throws GeneralSecurityException {
        return this.cipher(context, wrapped.nonce).doFinal(wrapped.data);
    }

    // AES-256-GCM under a derived key, which is wiped once the cipher holds it
    protected final Cipher derivedCipher(final byte[] key, final byte[] nonce) throws GeneralSecurityException {
        byte[] iv = nonce;
        if (iv == null) {
            iv = new byte[12];
            this.random.nextBytes(iv);
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(nonce == null ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        return cipher;
    }
}
