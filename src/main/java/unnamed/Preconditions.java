/*
 * Always throws IllegalStateException with the given message; never returns normally.
 */
package unnamed;

public abstract class Preconditions {
    public static void fail(final String message) {
        throw new IllegalStateException(message);
    }
}
