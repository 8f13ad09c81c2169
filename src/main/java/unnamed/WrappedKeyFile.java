/*
 * Stores an RSA response key as one length-prefixed file and loads it back. pack lays out five
 * parts, write creates the file only if it is absent, and read splits the file back into those
 * parts in the same order. publicKey re-reads and parses part 0 on each call; privateKey unwraps
 * parts 3–4 with a key from derive and caches the result until clear. privateKey and clear both
 * hold the object's lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * The software response key in no-backup storage: its public key (the family id) in clear, a
 * wrap of nothing that authenticates it, and the wrapped PKCS#8 private key.
 */
public final class WrappedKeyFile {
    public static final String ENC_LABEL = "emf.installation.response-key.enc.v1";
    public static final String MAC_LABEL = "emf.installation.response-key.mac.v1";

    public final File file;
    // The unwrapped private key, kept until clear()
    public PrivateKey unwrapped;

    public WrappedKeyFile(final File file) {
        this.file = file;
    }

    /**
     * SHA-256 over the UTF-8 label followed by the family id, so the two labels give two different
     * 32-byte keys from one id.
     */
    public static byte[] derive(final String label, final byte[] familyId) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(label.getBytes(StandardCharsets.UTF_8));
        return digest.digest(familyId);
    }

    public static byte[] pack(final byte[] familyId, final WrappedKey publicKeyWrap, final WrappedKey privateKeyWrap) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Each part is a 4-byte big-endian length then its bytes, so a 12-byte nonce takes 16
        // bytes; the order must match the part indices read returns.
        for (byte[] part : new byte[][]{familyId, publicKeyWrap.nonce, publicKeyWrap.data, privateKeyWrap.nonce, privateKeyWrap.data}) {
            out.writeInt(part.length);
            out.write(part);
        }
        return bytes.toByteArray();
    }

    public void write(final byte[] content) throws IOException {
        // CREATE_NEW makes the write fail if the file already exists instead of overwriting a
        // stored key.
        Files.write(this.file.toPath(), content, StandardOpenOption.CREATE_NEW);
    }

    public synchronized void clear() {
        this.unwrapped = null;
    }

    // The parts pack wrote, in order
    public byte[][] read() throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(this.file.toPath())));
        final byte[][] parts = new byte[5][];
        for (int index = 0; index < parts.length; index++) {
            final int length = in.readInt();
            // ByteArrayInputStream.available is the exact remaining count, so a negative or
            // oversized length is rejected before allocation; a truncated length field throws
            // EOFException, and bytes after the fifth part are ignored.
            if (length < 0 || length > in.available()) {
                throw new IOException("Wrapped response key is corrupt");
            }
            parts[index] = new byte[length];
            in.readFully(parts[index]);
        }
        return parts;
    }

    public RSAPublicKey publicKey() {
        try {
            // Part 0, the family id, is the X.509 encoding of the public key.
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(this.read()[0]));
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStorageException("Wrapped response key is unreadable", e);
        }
    }

    public synchronized PrivateKey privateKey(final ResponseWrapper wrapper) {
        // Holding the lock keeps a concurrent clear from dropping the cache while it is being read
        // or filled.
        if (this.unwrapped == null) {
            try {
                final byte[][] parts = this.read();
                // The first unwrap's output is discarded; only a throw from it stops the load.
                wrapper.unwrap(new WrappedKey(parts[1], parts[2]), derive(ENC_LABEL, parts[0]));
                final byte[] privateKeyBytes = wrapper.unwrap(new WrappedKey(parts[3], parts[4]), derive(MAC_LABEL, parts[0]));
                try {
                    this.unwrapped = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                } finally {
                    // The PKCS#8 bytes are zeroed whether or not parsing succeeds; the parsed key
                    // itself stays in unwrapped.
                    Arrays.fill(privateKeyBytes, (byte) 0);
                }
            } catch (IOException | GeneralSecurityException e) {
                throw new KeyStorageException("Wrapped response key cannot be unwrapped", e);
            }
        }
        return this.unwrapped;
    }
}
