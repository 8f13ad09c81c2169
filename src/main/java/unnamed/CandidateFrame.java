/*
 * A decoded frame's status, code and payload; closing zeroes the payload in place.
 */
package unnamed;

import java.util.Arrays;

public final class CandidateFrame implements AutoCloseable {
    public final int status;
    public final int code;
    public final byte[] payload;

    public CandidateFrame(final int status, final int code, final byte[] payload) {
        this.status = status;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public void close() {
        // Other holders of this array see zeros afterwards, so copy out whatever must outlive
        // close.
        Arrays.fill(this.payload, (byte) 0);
    }
}
