/*
 * Checked exception that carries only a reason message.
 */
package unnamed;

public final class StartupException extends Exception {
    public StartupException(final String reason) {
        super(reason);
    }
}
