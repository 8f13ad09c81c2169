/*
 * Gives a starting size for a list: a Collection's size, otherwise 10.
 */
package unnamed;

import java.util.Collection;

public final class IterableUtils {
    public static int sizeHint(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
