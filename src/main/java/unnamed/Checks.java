/*
 * Throw IllegalArgumentException or IllegalStateException with the given message; neither returns
 * normally.
 */
package unnamed;

public abstract class Checks {
    public static void requireFailed(final String message) {
        throw new IllegalArgumentException(message);
    }

    public static void checkFailed(final String message) {
        throw new IllegalStateException(message);
    }
}
