/*
 * Unchecked exception that carries only a message.
 */
package unnamed;

public final class DisIapException extends RuntimeException {
    public DisIapException(final String message) {
        super(message);
    }
}
