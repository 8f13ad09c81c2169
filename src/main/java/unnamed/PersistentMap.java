/*
 * Read-only map backed by an immutable hash trie: each lookup hashes the key (null hashes to 0)
 * and descends from the root node at shift 0, while withEntry asks the root for an updated node
 * and wraps it, with an adjusted size, in a new map. The entry count is stored beside the trie, so
 * size and isEmpty need no traversal. Every mutating Map method throws, and equality, hashing and
 * printing are built on lookups and the entry set view.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.markers.KMappedMarker;

public class PersistentMap implements Map, KMappedMarker {

    public static final PersistentMap EMPTY;
    public final TrieNode node;
    public final int size;

    static {
        EMPTY = new PersistentMap(TrieNode.EMPTY, 0);
    }

    public PersistentMap(TrieNode node, int size) {
        this.node = node;
        this.size = size;
    }

    /**
     * A null result from the trie means nothing changed, so the same instance is returned;
     * otherwise sizeDelta corrects the count, e.g. a map of 3 entries with a delta of 1 yields a
     * new map of size 4.
     */
    public final PersistentMap withEntry(Object key, Updater updater) {
        int hash = key != null ? key.hashCode() : 0;
        NodeUpdate result = this.node.update(hash, 0, key, updater);
        if (result == null) {
            return this;
        }
        TrieNode newNode = result.node;
        int sizeDelta = result.sizeDelta;
        return new PersistentMap(newNode, this.size + sizeDelta);
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }   

    @Override
    public boolean containsKey(Object key) {
        int hash = key != null ? key.hashCode() : 0;
        return this.node.containsKey(hash, 0, key);
    }
    
    @Override
    public boolean containsValue(Object value) {
        Set entries = this.entrySet();
        if (entries.isEmpty()) return false;
        
        for (Object o : entries) {
            Map.Entry entry = (Map.Entry) o;
            if (KotlinUtils.areEqual(entry.getValue(), value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Set entrySet() {
        return new MapSetView(this, 0);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Map)) {
            return false;
        }
        Map otherMap = (Map) other;
        int otherSize = otherMap.size();
        // Sizes are compared first, so finding every entry of the other map here with an equal
        // value proves both hold the same pairs; an empty other map of equal size is then equal at
        // once.
        if (this.size != otherSize) {
            return false;
        }
        
        Set<Map.Entry> otherEntries = otherMap.entrySet();
        if (otherEntries instanceof Collection && ((Collection) otherEntries).isEmpty()) {
            return true;
        }

        for (Map.Entry entry : otherEntries) {
            if (entry == null) {
                return false; 
            }
            
            Object key = entry.getKey();
            Object otherValue = entry.getValue();
            Object v = this.get(key);
            
            // A null from get cannot tell a missing key from a key mapped to null, so containsKey
            // settles it: an entry k=null in the other map matches only if this map holds k.
            if (!KotlinUtils.areEqual(otherValue, v) || (v == null && !this.containsKey(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object get(Object key) {
        int hash = key != null ? key.hashCode() : 0;
        return this.node.get(hash, 0, key);
    }

    @Override
    public final int hashCode() {
        // Derived from the entry set, so the hash follows the map's contents rather than the
        // trie's shape.
        return this.entrySet().hashCode();
    }

    @Override
    public final boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public final Set keySet() {
        return new MapSetView(this, 1);
    }

    @Override
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void putAll(Map from) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object remove(Object key) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final String toString() {
        // Renders the entries between braces, separated by a comma and a space.
        return ListUtils.joinToString(this.entrySet(), ", ", "{", "}", new IndexedLambda(1, this), 24);
    }

    @Override
    public final Collection values() {
        return new MapValuesView(this);
    }
}
