/*
 * Joins prefix, number and suffix, so (5, "x", "y") gives "x5y".
 */
package unnamed;

public abstract class Messages {
    public static String format(final int value, final String prefix, final String suffix) {
        return prefix + value + suffix;
    }
}
