/*
 * Unchecked error that FrameCodec.decodeCandidate throws for a bad header, length or checksum.
 */
package unnamed;

public final class FrameFormatException extends RuntimeException {
    public FrameFormatException(final String message) {
        super(message);
    }
}
