/*
 * Response wrapper that derives its cipher key per context. It computes HMAC-SHA256 under the
 * stored key over the encoded public key followed by the context bytes, then passes the 32-byte
 * MAC and the nonce to derivedCipher. The same key, public key and context therefore always give
 * the same MAC.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

// The wrapping key is the keystore HMAC over the mTLS public key and the context
public final class HmacResponseWrapper extends ResponseWrapper {
    public final SecretKey hmacKey;
    public final RSAPublicKey publicKey;

    public HmacResponseWrapper(final SecretKey hmacKey, final RSAPublicKey publicKey, final SecureRandom random) {
        super(random);
        this.hmacKey = hmacKey;
        this.publicKey = publicKey;
    }

    @Override
    public Cipher cipher(final byte[] context, final byte[] nonce) throws GeneralSecurityException {
        // A new Mac on each call, so concurrent calls share no Mac state.
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(this.hmacKey);
        mac.update(this.publicKey.getEncoded());
        return this.derivedCipher(mac.doFinal(context), nonce);
    }
}
