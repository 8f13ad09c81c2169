package unnamed;

import java.util.Arrays;

/** The vehicle's PRE_COMM answer: its board, its serial and the 16-byte auth that starts SN mode. */
public final class PreCommResult implements AutoCloseable {
    public final int boardId;
    public final String serialNumber;
    public final byte[] auth;

    public PreCommResult(final int boardId, final String serialNumber, final byte[] auth) {
        this.boardId = boardId;
        this.serialNumber = serialNumber;
        this.auth = auth;
    }

    @Override
    public void close() {
        Arrays.fill(this.auth, (byte) 0);
    }
}
