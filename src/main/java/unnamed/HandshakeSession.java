package unnamed;

import java.util.Arrays;

/**
 * The GEN2 handshake on one connection: PRE_COMM for the active probe, SN mode, SET_PWD and its
 * poll, then AUTH. Each command sent is kept in lastCommand until the vehicle answers it.
 */
public final class HandshakeSession implements AutoCloseable {
    public final Encryption2Session channel;
    public final String advertisedName;
    public Integer probeId;
    public PreCommResult preComm;
    public boolean passwordAccepted;
    public Integer lastCommand;
    public boolean closed;

    public HandshakeSession(final Encryption2Session channel, final String advertisedName) {
        this.channel = channel;
        this.advertisedName = advertisedName;
    }

    public final void ensureOpen() {
        if (this.closed) {
            Checks.checkFailed("Handshake session is closed");
        }
    }

    /**
     * Reads the vehicle's answer to the last command: status 1 accepts it (an accepted SET_PWD
     * allows AUTH), status 0 on a poll means it is still pending, any other status rejects it.
     */
    public final HandshakeStatus acceptResponse(final byte[] response, final boolean poll) {
        this.ensureOpen();
        final Integer command = this.lastCommand;
        if (command == null) {
            Checks.checkFailed("No handshake command is awaiting a response");
        }
        final byte[] received = this.channel.decrypt(response);
        try {
            final CandidateFrame frame;
            try {
                frame = FrameCodec.decodeCandidate(received);
            } catch (FrameFormatException e) {
                throw new HandshakeException("Malformed handshake response", e);
            }
            try {
                if (frame.code != command.intValue()) {
                    throw new HandshakeException("Handshake response does not answer the last command", null);
                }
                if (poll && frame.status == 0) {
                    return HandshakeStatus.PENDING;
                }
                this.lastCommand = null;
                if (frame.status != 1) {
                    return HandshakeStatus.REJECTED;
                }
                if (command.intValue() == 92) {
                    this.passwordAccepted = true;
                }
                return HandshakeStatus.ACCEPTED;
            } finally {
                frame.close();
            }
        } finally {
            Arrays.fill(received, (byte) 0);
        }
    }

    @Override
    public void close() {
        this.closed = true;
        if (this.preComm != null) {
            this.preComm.close();
        }
        this.channel.wipe();
    }
}
