/*
 * Lets subclasses seed AbstractList's modCount, which its iterators compare to detect changes.
 */
package unnamed;

import java.util.AbstractList;

public abstract class ListBase extends AbstractList {
    protected ListBase(final int modCount) {
        this.modCount = modCount;
    }
}
