/*
 * Turns JSON or raw bytes into the five-part compact JWE string used as an encrypted request body.
 * Each call draws a fresh 32-byte content key and a 12-byte IV. RSA-OAEP with SHA-256 wraps the
 * content key for the server, and AES-GCM seals the plaintext with the encoded header as
 * associated data.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a JSON payload to the server's key as a compact JWE (RSA-OAEP-256, A256GCM).
 */
public final class EnrollmentRequestEncoder {
    public static String buildPayload(JsonObject data, PublicKey serverKey, SecureRandom random) throws GeneralSecurityException {
        return encrypt(JsonSupport.serialize(data), serverKey, random);
    }

    /**
     * Consumes plaintext: the array is zeroed in the finally block, so callers must not reuse it
     * afterwards.
     */
    public static String encrypt(byte[] plaintext, PublicKey serverKey, SecureRandom random) throws GeneralSecurityException {
        byte[] contentKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(contentKey);
        random.nextBytes(iv);
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, serverKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT), random);
            // The header is a constant, so its encoding is the same on every call; its ASCII bytes
            // also serve as the GCM associated data.
            String header = Base64Url.encodeToString("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\"}".getBytes(StandardCharsets.US_ASCII));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
            aes.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
            byte[] sealed = aes.doFinal(plaintext);
            // GCM appends a 16-byte tag; for example, a 40-byte plaintext seals to 56 bytes, which
            // are split into 40 bytes of ciphertext and a 16-byte tag.
            int textLength = sealed.length - 16;
            // The parts are joined in this order: header, wrapped key, IV, ciphertext, tag.
            return header + "." + Base64Url.encodeToString(rsa.doFinal(contentKey)) + "." + Base64Url.encodeToString(iv) + "."
                    + Base64Url.encodeToString(Arrays.copyOf(sealed, textLength)) + "." + Base64Url.encodeToString(Arrays.copyOfRange(sealed, textLength, sealed.length));
        } finally {
            // The content key and plaintext are cleared even when a cipher step throws.
            Arrays.fill(contentKey, (byte) 0);
            Arrays.fill(plaintext, (byte) 0);
        }
    }
}
