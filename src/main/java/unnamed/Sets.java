/*
 * Turns an array into a read-only set that keeps first-occurrence order and drops duplicates.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Sets {
    public static <T> Set<T> of(final T[] items) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(items)));
    }
}
