package unnamed;

import java.util.Arrays;

/**
 * Plaintext GEN2 frame: 5A A5 LEN, byte 3 the board or probe id, byte 4 the type or status,
 * byte 5 the command, LEN payload bytes, then a checksum: the low byte of the inverted sum of
 * the bytes from LEN to the payload's end.
 */
public abstract class FrameCodec {
    public static byte[] encodeFrame(final int board, final int command, final int type, final byte[] payload) {
        if (payload.length > 255) {
            throw new IllegalArgumentException("GEN2 payload is longer than 255 bytes");
        }
        final byte[] frame = new byte[payload.length + 7];
        frame[0] = 90;
        frame[1] = (byte) 165;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) board;
        frame[4] = (byte) type;
        frame[5] = (byte) command;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    public static CandidateFrame decodeCandidate(final byte[] frame) {
        if (frame.length < 7 || (frame[0] & 0xff) != 90 || (frame[1] & 0xff) != 165) {
            throw new FrameFormatException("Not a GEN2 frame");
        }
        if (frame.length != (frame[2] & 0xff) + 7) {
            throw new FrameFormatException("GEN2 frame length does not match LEN");
        }
        if (frame[frame.length - 1] != checksum(frame)) {
            throw new FrameFormatException("GEN2 frame checksum does not match");
        }
        return new CandidateFrame(frame[4] & 0xff, frame[5] & 0xff, Arrays.copyOfRange(frame, 6, frame.length - 1));
    }

    private static byte checksum(final byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) ~sum;
    }
}
