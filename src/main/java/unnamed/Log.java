/*
 * Static helpers that each raise a fixed exception type, apart from warn. error, fatal and
 * illegalState all throw IllegalStateException with the given message, so a catch cannot tell them
 * apart by type. Each method is declared void but returns normally only in warn.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

// warn logs and the caller goes on; the others end the caller's step with an exception
public abstract class Log {
    public static void warn(final String message) {
        // Logs at warning level under the tag "client".
        android.util.Log.w("client", message);
    }

    public static void error(final String message) {
        throw new IllegalStateException(message);
    }

    public static void fatal(final String message) {
        throw new IllegalStateException(message);
    }

    public static void unsupported() {
        throw new UnsupportedOperationException();
    }

    public static void illegalState(final String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalArgument(final String message) {
        throw new IllegalArgumentException(message);
    }

    public static void noWhenBranchMatched() {
        // This is Kotlin's exception for an exhaustive when expression with no matching branch.
        throw new NoWhenBranchMatchedException();
    }
}
