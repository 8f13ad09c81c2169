/*
 * Launches coroutines, unwraps paints and encrypts link frames. deriveKeys turns a session key and
 * nonce into the 64-byte derived block that every crypto method takes: bytes 0–15 are the AES key,
 * 16–27 the IV base and 32–63 the HMAC key. seal keeps the 3-byte header clear, encrypts the body
 * with crypt and appends a tag; open checks that tag before decrypting, so both sides must agree
 * on seed and counter.
 */
package unnamed;

import android.graphics.Paint;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public abstract class Utils {
    /** kotlinx launch; bit 0 of defaults takes the empty context. */
    public static Job launch(final CoroutineScope scope, final CoroutineContext context, final Function2 block, final int defaults) {
        // With bit 0 set the context argument is never read, so callers may pass null; the start
        // mode is always DEFAULT.
        return BuildersKt.launch(scope, (defaults & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, CoroutineStart.DEFAULT, block);
    }

    public static Paint toAndroidPaint(final PaintWrapper paint) {
        // Returns the wrapped Paint itself, not a copy.
        return paint.paint;
    }

    public static final byte[] DEFAULT_NONCE = new byte[16];

    /**
     * Derives 64 bytes from the session key and nonce: the AES key, the IV base and the MAC key.
     */
    public static byte[] deriveKeys(final byte[] key, final byte[] nonce) {
        final byte[] derived = new byte[64];
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Round i hashes the nonce then byte i+1; doFinal writes 32 bytes at offset 0, then at
            // offset 32, and resets the MAC under the same key for the next round.
            for (int i = 0; i < 2; i++) {
                mac.update(nonce);
                mac.update((byte) (i + 1));
                mac.doFinal(derived, i * 32);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption2 key derivation failed", e);
        }
        return derived;
    }

    /** Seals a PRE_COMM frame: counter 0, no SN-mode IV seed. */
    public static byte[] writePlain(final byte[] plaintextFrame, final byte[] derived) {
        return seal(plaintextFrame, derived, new byte[16], 0L);
    }

    public static byte[] readPlain(final byte[] received, final byte[] derived) {
        // The two trailing counter bytes must be zero; this is checked before the tag is verified.
        if (received[received.length - 2] != 0 || received[received.length - 1] != 0) {
            throw new FrameFormatException("PRE_COMM frame carries a counter");
        }
        return open(received, derived, new byte[16], 0L);
    }

    /**
     * Wire frame: the clear 5A A5 LEN header, the rest of the frame under AES-CTR, a 4-byte
     * HMAC-SHA256 tag over both and the full counter, then the counter's low 16 bits.
     */
    public static byte[] encryptFrame(final byte[] plaintextFrame, final byte[] derived, final byte[] scratch, final long counter) {
        return seal(plaintextFrame, derived, scratch, counter);
    }

    public static byte[] decryptFrame(final byte[] received, final byte[] derived, final byte[] scratch, final long counter) {
        return open(received, derived, scratch, counter);
    }

    private static byte[] seal(final byte[] plain, final byte[] derived, final byte[] seed, final long counter) {
        // For a 10-byte frame, wire is 16 bytes: 0–2 header, 3–9 ciphertext, 10–13 tag, 14–15
        // counter; counter 0x1234 ends the frame 12 34.
        final byte[] wire = new byte[plain.length + 6];
        System.arraycopy(plain, 0, wire, 0, 3);
        crypt(Cipher.ENCRYPT_MODE, derived, seed, counter, plain, wire, plain.length - 3);
        // The tag must be taken after crypt because it covers header plus ciphertext; only its
        // first 4 of 32 bytes are kept.
        System.arraycopy(tag(derived, wire, plain.length, counter), 0, wire, plain.length, 4);
        wire[wire.length - 2] = (byte) (counter >>> 8);
        wire[wire.length - 1] = (byte) counter;
        return wire;
    }

    private static byte[] open(final byte[] received, final byte[] derived, final byte[] seed, final long counter) {
        final int length = received.length - 6;
        // The caller's counter, not the trailing bytes, enters the recomputed tag, so a frame
        // verifies only under the counter the receiver expects; decryption runs only after this
        // check passes.
        final byte[] expected = Arrays.copyOf(tag(derived, received, length, counter), 4);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(received, length, length + 4))) {
            throw new FrameFormatException("GEN2 frame authentication failed");
        }
        final byte[] plain = new byte[length];
        System.arraycopy(received, 0, plain, 0, 3);
        crypt(Cipher.DECRYPT_MODE, derived, seed, counter, received, plain, length - 3);
        return plain;
    }

    private static void crypt(final int mode, final byte[] derived, final byte[] seed, final long counter, final byte[] input, final byte[] output, final int count) {
        final byte[] iv = new byte[16];
        // IV bytes 0–11 are the IV base xor seed and bytes 12–15 start at zero; then the counter's
        // low 32 bits are xored big-endian into bytes 8–11, so counter 0x01020304 flips iv[8..11]
        // by 01 02 03 04.
        for (int i = 0; i < 12; i++) {
            iv[i] = (byte) (derived[16 + i] ^ seed[i]);
        }
        for (int i = 0; i < 4; i++) {
            iv[8 + i] ^= (byte) (counter >>> (24 - 8 * i));
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(iv));
            // Header bytes 0–2 never pass through the cipher; CTR needs no padding, so count bytes
            // in give count bytes out.
            cipher.doFinal(input, 3, count, output, 3);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption2 cipher failed", e);
        }
    }

    private static byte[] tag(final byte[] derived, final byte[] frame, final int length, final long counter) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            // Keyed with derived[32..63]; the counter's low 32 bits follow the frame big-endian,
            // the same counter bits the IV uses.
            mac.init(new SecretKeySpec(derived, 32, 32, "HmacSHA256"));
            mac.update(frame, 0, length);
            for (int i = 0; i < 4; i++) {
                mac.update((byte) (counter >>> (24 - 8 * i)));
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption2 MAC failed", e);
        }
    }
}
