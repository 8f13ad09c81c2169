/*
 * Returns a Collection's size, or 10 for any other Iterable.
 */
package unnamed;

import java.util.Collection;

public abstract class CollectionUtils {
    public static int sizeOrDefault(final Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
