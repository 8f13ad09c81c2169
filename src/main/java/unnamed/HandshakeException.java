/*
 * Unchecked handshake failure; HandshakeSession wraps frame format errors in it as the cause.
 */
package unnamed;

public final class HandshakeException extends RuntimeException {
    public HandshakeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
