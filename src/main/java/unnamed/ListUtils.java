package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class ListUtils {
    public static int checkIndex(final int index, final List list) {
        if (index < 0 || index >= list.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        }
        return index;
    }

    public static String joinToString(final Iterable items, final CharSequence separator, final CharSequence prefix,
                                      final CharSequence postfix, final Function1 transform, final int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix, postfix, -1, "...", transform);
    }
}
