/*
 * Builds insertion-ordered sets. setOf drops duplicate items and returns a read-only view, and
 * plus returns a new mutable copy with one item added.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetFactory {
    public static Set setOf(String[] items) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(items)));
    }

    public static LinkedHashSet plus(Set set, Object item) {
        LinkedHashSet result = new LinkedHashSet<>(set);
        result.add(item);
        return result;
    }
}
