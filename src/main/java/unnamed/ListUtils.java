package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class ListUtils {
    public static int checkIndex(final int index, final List list) {
        if (index < 0 || index >= list.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        }
        return index;
    }

    public static <T> List<T> sorted(final List<T> list, final Comparator<? super T> comparator) {
        final List<T> copy = new ArrayList<>(list);
        copy.sort(comparator);
        return copy;
    }

    public static <T> T first(final List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static <T> T firstOrNull(final List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> drop(final int count, final List<T> list) {
        return new ArrayList<>(list.subList(Math.min(count, list.size()), list.size()));
    }

    public static <T> T single(final List<T> list) {
        if (list.size() != 1) {
            throw new IllegalArgumentException("List has " + list.size() + " elements.");
        }
        return list.get(0);
    }
}
