/*
 * Both methods always throw ProtocolViolationException, and reject throws it without a cause;
 * neither returns normally.
 */
package unnamed;

public final class ProtocolErrors {
    public static void fail(String message, Throwable cause) {
        throw new ProtocolViolationException(message, cause);
    }

    public static void reject(String message) {
        throw new ProtocolViolationException(message, null);
    }
}
