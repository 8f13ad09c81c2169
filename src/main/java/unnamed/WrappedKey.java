package unnamed;

import java.util.Arrays;

// AES-GCM output: the nonce and the ciphertext with its tag
public final class WrappedKey implements AutoCloseable {
    public final byte[] nonce;
    public final byte[] data;

    public WrappedKey(final byte[] nonce, final byte[] data) {
        this.nonce = nonce;
        this.data = data;
    }

    @Override
    public void close() {
        Arrays.fill(this.data, (byte) 0);
    }
}
