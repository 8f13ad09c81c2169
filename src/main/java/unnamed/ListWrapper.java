/*
 * A List view over another list: size and get forward to it after ListUtils.checkIndex validates
 * the index, and every iterator is a ListIteratorImpl starting at 0 or the requested index.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ListWrapper extends ListBase {
    public final List list;

    public ListWrapper(final List list) {
        super(0);
        this.list = list;
    }

    @Override
    public final int size() {
        return this.list.size();
    }

    @Override
    public final Object get(final int index) {
        return this.list.get(ListUtils.checkIndex(index, this));
    }

    @Override
    public final Iterator iterator() {
        return new ListIteratorImpl(this, 0);
    }

    @Override
    public final ListIterator listIterator() {
        return new ListIteratorImpl(this, 0);
    }

    @Override
    public final ListIterator listIterator(final int index) {
        return new ListIteratorImpl(this, index);
    }
}
