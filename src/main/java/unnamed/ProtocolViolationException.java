/*
 * It is unchecked, so protocol failures propagate without throws clauses.
 */
package unnamed;

public final class ProtocolViolationException extends RuntimeException {
    public ProtocolViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
