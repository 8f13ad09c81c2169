/*
 * Equality that handles null, where two nulls count as equal, and an immutable list holding one
 * element.
 */
package unnamed;

public abstract class KotlinUtils {
    public static boolean areEqual(final Object first, final Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static java.util.List listOf(final Object element) {
        return java.util.Collections.singletonList(element);
    }
}
