/*
 * Gives a PersistentMap read-only set views whose size and membership come from the map itself.
 * Each iterator call copies all entries out of map.node into a new list. An iterator therefore
 * sees the map as it was when the iterator was made, and the unmodifiable wrapper refuses its
 * remove.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/** Read-only entry set (mode 0) or key set (mode 1) of a PersistentMap. */
public final class MapSetView extends AbstractSet {
    public final PersistentMap map;
    public final int mode;

    public MapSetView(final PersistentMap map, final int mode) {
        this.map = map;
        this.mode = mode;
    }

    @Override
    public boolean contains(final Object element) {
        if (this.mode == 1) {
            return this.map.containsKey(element);
        }
        if (!(element instanceof Map.Entry)) {
            return false;
        }
        final Map.Entry entry = (Map.Entry) element;
        final Object value = this.map.get(entry.getKey());
        // A null value counts only if the key exists, so an entry (k, null) is rejected when k is
        // absent.
        return KotlinUtils.areEqual(value, entry.getValue()) && (value != null || this.map.containsKey(entry.getKey()));
    }

    @Override
    public Iterator iterator() {
        final ArrayList entries = new ArrayList(this.map.size);
        this.map.node.addEntries(entries);
        if (this.mode == 1) {
            for (int i = 0; i < entries.size(); i++) {
                entries.set(i, ((Map.Entry) entries.get(i)).getKey());
            }
        }
        return Collections.unmodifiableList(entries).iterator();
    }

    @Override
    public int size() {
        return this.map.size;
    }
}
