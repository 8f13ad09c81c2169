/*
 * Unchecked exception that carries only a message, with no cause.
 */
package unnamed;

public final class CounterException extends RuntimeException {
    public CounterException(final String message) {
        super(message);
    }
}
