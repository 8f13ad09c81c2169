/*
 * Holds map entries in immutable nodes. update copies only the nodes on the path to a change and
 * shares the rest; get and containsKey walk the same path through find. MISSING lets a stored null
 * differ from an absent key. The hash given must be the key's hashCode, or 0 for null, because
 * pair recomputes a displaced key's hash that way.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Node of a persistent hash trie: five hash bits a level, entries and sub-nodes marked in two
 * bitmaps. Below the last level every entry shares the full hash and sits in one flat list.
 */
public final class TrieNode {
    public static final TrieNode EMPTY = new TrieNode(0, 0, new Object[0]);
    private static final Object MISSING = new Object();

    /**
     * Bit k set means slot k holds a key and value inline. No bit is set in both maps.
     */
    private final int dataMap;
    private final int nodeMap;
    // Keys and values in pairs, in bit order, then the sub-nodes in bit order.
    private final Object[] buffer;

    private TrieNode(final int dataMap, final int nodeMap, final Object[] buffer) {
        this.dataMap = dataMap;
        this.nodeMap = nodeMap;
        this.buffer = buffer;
    }

    public Object get(final int hash, final int shift, final Object key) {
        final Object value = this.find(hash, shift, key);
        return value == MISSING ? null : value;
    }

    public boolean containsKey(final int hash, final int shift, final Object key) {
        return this.find(hash, shift, key) != MISSING;
    }

    /**
     * updater gets the current value, or null for a new key. The result is null when the new value
     * is the same reference as the old one. Otherwise it carries the new node and sizeDelta 1 for
     * an added key, or 0 for a replaced value.
     */
    public NodeUpdate update(final int hash, final int shift, final Object key, final Function1 updater) {
        // Shifts 0 to 30 use the hash five bits at a time, the last step only two. Beyond that,
        // lookup is linear and new keys are appended.
        if (shift > 30) {
            for (int i = 0; i < this.buffer.length; i += 2) {
                if (KotlinUtils.areEqual(key, this.buffer[i])) {
                    return this.withValue(i, updater.invoke(this.buffer[i + 1]));
                }
            }
            final Object[] grown = Arrays.copyOf(this.buffer, this.buffer.length + 2);
            grown[this.buffer.length] = key;
            grown[this.buffer.length + 1] = updater.invoke(null);
            return new NodeUpdate(new TrieNode(0, 0, grown), 1);
        }
        // Example: hash 0x45 gives index 5 at shift 0 and index 2 at shift 5.
        final int bit = 1 << ((hash >>> shift) & 31);
        if ((this.dataMap & bit) != 0) {
            // The offset is twice the count of lower data bits; data bits at positions 1, 5 and 9
            // put position 5 at offset 2.
            final int i = 2 * Integer.bitCount(this.dataMap & (bit - 1));
            final Object oldKey = this.buffer[i];
            if (KotlinUtils.areEqual(key, oldKey)) {
                return this.withValue(i, updater.invoke(this.buffer[i + 1]));
            }
            // A different key already holds this slot, so both keys go into a new sub-node one
            // level down.
            final TrieNode sub = pair(oldKey != null ? oldKey.hashCode() : 0, oldKey, this.buffer[i + 1],
                hash, key, updater.invoke(null), shift + 5);
            // The sub-node's index in an array one slot shorter, placed after the remaining pairs
            // and lower sub-nodes. Example: for k0 v0 k1 v1 N with data positions 2 and 5 and node
            // position 7, replacing position 5 gives nodeIndex 2 and k0 v0 sub N.
            final int nodeIndex = this.buffer.length - 2 - Integer.bitCount(this.nodeMap & ~(bit - 1));
            final Object[] moved = new Object[this.buffer.length - 1];
            System.arraycopy(this.buffer, 0, moved, 0, i);
            System.arraycopy(this.buffer, i + 2, moved, i, nodeIndex - i);
            moved[nodeIndex] = sub;
            System.arraycopy(this.buffer, nodeIndex + 2, moved, nodeIndex + 1, this.buffer.length - nodeIndex - 2);
            return new NodeUpdate(new TrieNode(this.dataMap ^ bit, this.nodeMap | bit, moved), 1);
        }
        if ((this.nodeMap & bit) != 0) {
            // Sub-nodes fill the tail in bit order, so the index is the tail start plus the count
            // of lower node bits.
            final int n = this.buffer.length - Integer.bitCount(this.nodeMap) + Integer.bitCount(this.nodeMap & (bit - 1));
            final NodeUpdate result = ((TrieNode) this.buffer[n]).update(hash, shift + 5, key, updater);
            // Unchanged below means unchanged here, so nothing up the path is copied.
            if (result == null) {
                return null;
            }
            final Object[] copy = this.buffer.clone();
            copy[n] = result.node;
            return new NodeUpdate(new TrieNode(this.dataMap, this.nodeMap, copy), result.sizeDelta);
        }
        // Free slot: the pair goes in at its bit-order offset, and everything after it shifts
        // right by two.
        final int i = 2 * Integer.bitCount(this.dataMap & (bit - 1));
        final Object[] grown = new Object[this.buffer.length + 2];
        System.arraycopy(this.buffer, 0, grown, 0, i);
        grown[i] = key;
        grown[i + 1] = updater.invoke(null);
        System.arraycopy(this.buffer, i, grown, i + 2, this.buffer.length - i);
        return new NodeUpdate(new TrieNode(this.dataMap | bit, this.nodeMap, grown), 1);
    }

    public void addEntries(final List out) {
        // Both maps empty means a collision list or EMPTY, where the whole buffer is pairs. A
        // node's own pairs come before its sub-nodes.
        final int pairs = this.nodeMap == 0 && this.dataMap == 0 ? this.buffer.length : 2 * Integer.bitCount(this.dataMap);
        for (int i = 0; i < pairs; i += 2) {
            out.add(new AbstractMap.SimpleImmutableEntry(this.buffer[i], this.buffer[i + 1]));
        }
        for (int i = pairs; i < this.buffer.length; i++) {
            ((TrieNode) this.buffer[i]).addEntries(out);
        }
    }

    private Object find(final int hash, final int shift, final Object key) {
        if (shift > 30) {
            for (int i = 0; i < this.buffer.length; i += 2) {
                if (KotlinUtils.areEqual(key, this.buffer[i])) {
                    return this.buffer[i + 1];
                }
            }
            return MISSING;
        }
        final int bit = 1 << ((hash >>> shift) & 31);
        if ((this.dataMap & bit) != 0) {
            final int i = 2 * Integer.bitCount(this.dataMap & (bit - 1));
            return KotlinUtils.areEqual(key, this.buffer[i]) ? this.buffer[i + 1] : MISSING;
        }
        if ((this.nodeMap & bit) != 0) {
            final int n = this.buffer.length - Integer.bitCount(this.nodeMap) + Integer.bitCount(this.nodeMap & (bit - 1));
            return ((TrieNode) this.buffer[n]).find(hash, shift + 5, key);
        }
        return MISSING;
    }

    private NodeUpdate withValue(final int i, final Object value) {
        // Only the same reference counts as unchanged; an equal but distinct value is still
        // stored.
        if (value == this.buffer[i + 1]) {
            return null;
        }
        final Object[] copy = this.buffer.clone();
        copy[i + 1] = value;
        return new NodeUpdate(new TrieNode(this.dataMap, this.nodeMap, copy), 0);
    }

    /**
     * Builds the smallest subtree for two different keys. Matching indexes add a one-child node
     * and recurse; past shift 30, both keys share a collision list.
     */
    private static TrieNode pair(final int hash1, final Object key1, final Object value1,
                                 final int hash2, final Object key2, final Object value2, final int shift) {
        if (shift > 30) {
            return new TrieNode(0, 0, new Object[] {key1, value1, key2, value2});
        }
        final int bit1 = 1 << ((hash1 >>> shift) & 31);
        final int bit2 = 1 << ((hash2 >>> shift) & 31);
        if (bit1 == bit2) {
            return new TrieNode(0, bit1, new Object[] {pair(hash1, key1, value1, hash2, key2, value2, shift + 5)});
        }
        // Compared unsigned because bit 31 is negative as an int. With 1<<31 and 1<<3, the second
        // pair goes first, as the bitCount offsets expect.
        return Integer.compareUnsigned(bit1, bit2) < 0
            ? new TrieNode(bit1 | bit2, 0, new Object[] {key1, value1, key2, value2})
            : new TrieNode(bit1 | bit2, 0, new Object[] {key2, value2, key1, value1});
    }
}
