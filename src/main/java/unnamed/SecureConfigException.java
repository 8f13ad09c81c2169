/*
 * An unchecked exception that keeps both a message and a cause.
 */
package unnamed;

public final class SecureConfigException extends RuntimeException {
    public SecureConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
