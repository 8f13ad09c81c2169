/*
 * Lists a PersistentMap's values, with size and contains answered by the map. iterator copies
 * every entry out of map.node into a new list, replaces each entry by its value and wraps the list
 * as unmodifiable. Equal values all appear, and remove through the iterator throws.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/** Read-only values of a PersistentMap. */
public final class MapValuesView extends AbstractCollection {
    public final PersistentMap map;

    public MapValuesView(final PersistentMap map) {
        this.map = map;
    }

    @Override
    public boolean contains(final Object element) {
        return this.map.containsValue(element);
    }

    @Override
    public Iterator iterator() {
        final ArrayList values = new ArrayList(this.map.size);
        this.map.node.addEntries(values);
        for (int i = 0; i < values.size(); i++) {
            values.set(i, ((Map.Entry) values.get(i)).getValue());
        }
        return Collections.unmodifiableList(values).iterator();
    }

    @Override
    public int size() {
        return this.map.size;
    }
}
