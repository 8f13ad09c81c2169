package unnamed;

import java.util.Arrays;
import kotlin.NoWhenBranchMatchedException;

/**
 * Local GEN2 frame encryption context.
 */
public final class Encryption2Session implements AutoCloseable {
    public byte[] key;
    public byte[] nonce;
    public final byte[] scratch;
    public long counter;
    public Long lastSentCounter;
    public SessionState state;

    /**
     * @param broadcastName the validated 14-character broadcast name whose bytes are the key
     */
    public Encryption2Session(final String broadcastName) {
        this.key = broadcastName.getBytes(TextCharsets.DEFAULT);
        this.nonce = Arrays.copyOf(Utils.DEFAULT_NONCE, 16);
        this.scratch = new byte[16];
        this.state = SessionState.PRE_COMM;
        if (!BroadcastNames.isValid(broadcastName)) {
            Checks.requireFailed("Encryption2 requires the validated 14-character broadcast name");
        }
    }

    /**
     * Encrypts an outgoing plaintext frame.
     *
     * <p>In the PRE_COMM state the frame is written without changing state; otherwise the
     * counter advances and is kept as the last sent counter.
     *
     * @throws FrameFormatException if the plaintext frame is not one GEN2 frame
     * @throws CounterException if the counter is exhausted
     */
    public final synchronized byte[] encrypt(final byte[] plaintextFrame) {
        this.checkNotCleared();
        if (plaintextFrame.length < 7) {
            throw new FrameFormatException("GEN2 plaintext frame is truncated");
        }
        if ((plaintextFrame[0] & 0xff) != 90 || (plaintextFrame[1] & 0xff) != 165) {
            throw new FrameFormatException("Only GEN2 5A A5 frames are supported");
        }
        final int expectedLength = (plaintextFrame[2] & 0xff) + 7;
        if (plaintextFrame.length != expectedLength) {
            throw new FrameFormatException("GEN2 plaintext length does not match LEN");
        }
        final byte[] derived = Utils.deriveKeys(this.key, this.nonce);

        final byte[] frame;
        try {
            switch (this.state.ordinal()) {
                case 0:
                    frame = Utils.writePlain(plaintextFrame, derived);
                    break;
                case 1:
                    final long current = this.counter;
                    if (current == 4294967295L) {
                        throw new CounterException("Encryption2 counter exhausted");
                    }

                    this.lastSentCounter = this.counter = current + 1L;
                    frame = Utils.encryptFrame(plaintextFrame, derived, this.scratch, this.counter);
                    break;
                case 2:
                    throw new IllegalStateException("unreachable");
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } finally {
            Arrays.fill(derived, 0, derived.length, (byte) 0);
        }

        return frame;
    }

    /**
     * Decrypts a complete incoming frame without accepting stale counters.
     *
     * @param received a complete frame
     * @return the plaintext frame
     */
    public final synchronized byte[] decrypt(final byte[] received) {
        return this.decryptFrame(received, false);
    }

    /**
     * Decrypts a received frame while validating and updating the counter.
     *
     * @param received a complete received frame
     * @param allowStale whether a counter older than the current one is accepted
     * @return the decrypted frame
     * @throws FrameFormatException if the frame is not a supported GEN2 frame
     * @throws CounterException if the length does not match, the counter is stale or counters are exhausted
     */
    public final synchronized byte[] decryptFrame(final byte[] received, final boolean allowStale) {
        this.checkNotCleared();
        if (received.length >= 3) {
            final int length = received.length;
            if (received.length < 3) {
                throw new FrameFormatException("GEN2 wire header is truncated");
            }
            if ((received[0] & 0xff) != 90 || (received[1] & 0xff) != 165) {
                throw new FrameFormatException("Only GEN2 5A A5 frames are supported");
            }
            if (length == (received[2] & 0xff) + 13) {
                final byte[] derived = Utils.deriveKeys(this.key, this.nonce);
                try {
                    switch (this.state.ordinal()) {
                        case 0:
                            return Utils.readPlain(received, derived);
                        case 1: {
                            final int lowBits = (received[received.length - 2] & 0xff) << 8
                                    | received[received.length - 1] & 0xff;
                            final long current = this.counter;
                            final long highBits = 0xffff0000L & current;
                            // A small received value after a large local one means the low 16 bits wrapped.
                            final long receivedCounter = lowBits
                                    | ((current & 0xffffL) >= 32768L && lowBits < 32768 ? highBits + 65536L : highBits);
                            if (receivedCounter > 4294967295L) {
                                throw new CounterException("Received counter exceeds uint32");
                            }

                            final byte[] plain = Utils.decryptFrame(received, derived, this.scratch, receivedCounter);
                            final long expected = this.counter;
                            stale: {
                                if (receivedCounter >= expected || allowStale) {
                                    if (receivedCounter == expected) {
                                        final Long sent = this.lastSentCounter;
                                        if (sent == null || sent.longValue() != receivedCounter) {
                                            break stale;
                                        }
                                    }
                                    final long latest = this.counter;
                                    if (receivedCounter > latest) {
                                        this.counter = receivedCounter;
                                        this.lastSentCounter = null;
                                        return plain;
                                    }
                                    if (latest == 4294967295L) {
                                        Arrays.fill(plain, 0, plain.length, (byte) 0);
                                        throw new CounterException("Encryption2 counter exhausted");
                                    }
                                    this.counter = latest + 1L;
                                    this.lastSentCounter = null;
                                    return plain;
                                }
                            }
                            Arrays.fill(plain, 0, plain.length, (byte) 0);
                            throw new CounterException("Encryption2 counter is stale");
                        }
                        case 2:
                            throw new IllegalStateException("unreachable");
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                } finally {
                    Arrays.fill(derived, 0, derived.length, (byte) 0);
                }
            }
        }
        throw new CounterException("Encryption2 wire length does not match GEN2 LEN");
    }

    /**
     * Clears the local encryption key, nonce and state.
     */
    @Override
    public final void close() {
        this.wipe();
    }

    /**
     * Zeroes the key, nonce and scratch buffers, resets the counters and marks the session cleared.
     */
    public final synchronized void wipe() {
        if (this.state == SessionState.CLEARED) {
            return;
        }
        SecureUtils.zero(this.key);
        SecureUtils.zero(this.nonce);
        final byte[] scratch = this.scratch;
        Arrays.fill(scratch, 0, scratch.length, (byte) 0);
        this.key = new byte[0];
        this.nonce = new byte[0];
        this.counter = 0L;
        this.lastSentCounter = null;
        this.state = SessionState.CLEARED;
    }

    public final void checkNotCleared() {
        if (this.state != SessionState.CLEARED) {
            return;
        }
        Checks.checkFailed("Encryption2 session has been cleared");
    }
}
