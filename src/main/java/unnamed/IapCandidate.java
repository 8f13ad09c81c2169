package unnamed;

import java.util.Arrays;

/** An accepted DIS IAP candidate; keeps its own copy of the payload. */
public final class IapCandidate {
    public final byte[] payload;

    public IapCandidate(final byte[] payload) {
        this.payload = Arrays.copyOf(payload, payload.length);
    }
}
