/*
 * listOf wraps a clone of the array in a read-only list, so later writes to the array do not show
 * in it; equal delegates to KotlinUtils.areEqual.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Values {
    public static <T> List<T> listOf(final T[] items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }

    public static boolean equal(final Object first, final Object second) {
        return KotlinUtils.areEqual(first, second);
    }
}
