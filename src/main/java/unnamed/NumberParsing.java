/*
 * Parses text as a long and returns null for input such as "12a", "" or null.
 */
package unnamed;

public final class NumberParsing {
    public static Long parseLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
