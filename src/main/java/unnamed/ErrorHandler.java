/*
 * Keeps the most recent error passed to handle, replacing any earlier one.
 */
package unnamed;

public final class ErrorHandler {
    public Throwable error;

    public void handle(final Throwable error) {
        this.error = error;
    }
}
