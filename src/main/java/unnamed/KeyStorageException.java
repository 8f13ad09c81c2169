/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package unnamed;

public final class KeyStorageException extends RuntimeException {
    public KeyStorageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
