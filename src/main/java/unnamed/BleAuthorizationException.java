/*
 * Unchecked exception that keeps the given message and cause.
 */
package unnamed;

public final class BleAuthorizationException extends RuntimeException {
    public BleAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
