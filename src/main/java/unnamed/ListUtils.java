package unnamed;

import java.util.List;

public abstract class ListUtils {
    public static int checkIndex(final int index, final List list) {
        if (index < 0 || index >= list.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        }
        return index;
    }
}
