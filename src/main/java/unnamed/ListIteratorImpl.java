/*
 * Walks a list in both directions with a cursor index that sits between elements: next reads at
 * the index and then advances, while previous steps back and then reads. The list is read live
 * through get and size on every call rather than copied. Every mutating operation throws, so the
 * iterator is read-only.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ListIteratorImpl implements ListIterator {
    public final List list;
    public int index;

    public ListIteratorImpl(final List list, final int index) {
        // index may equal size, which puts the cursor after the last element: for a list of 3,
        // valid starts are 0 through 3.
        if (index < 0 || index > list.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        }
        this.list = list;
        this.index = index;
    }

    @Override
    public final boolean hasNext() {
        // size is read on every call, so the iterator follows the list's current length.
        return this.index < this.list.size();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment: from index 2, next returns element 2 and leaves the index at 3.
        return this.list.get(this.index++);
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement: from index 3, previous returns element 2 and leaves the index at 2, so a
        // following next returns that same element again.
        return this.list.get(--this.index);
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final int previousIndex() {
        // At the start of the list this is -1.
        return this.index - 1;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void set(final Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void add(final Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
