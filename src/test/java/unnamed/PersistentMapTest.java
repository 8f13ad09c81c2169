/*
 * PersistentMap is an immutable map: withEntry returns a map with the value computed from the old
 * one, and the receiver stays unchanged. The tests compare it against HashMap for equality,
 * hashing, views, null keys and colliding hashes. They also check that an update which changes
 * nothing returns the same instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class PersistentMapTest {
    private static PersistentMap put(final PersistentMap map, final Object key, final Object value) {
        // Ignores the old value, so this acts like put on a copy.
        return map.withEntry(key, old -> value);
    }

    @Test
    public void withEntryLeavesOldMapAndReadsLikeHashMap() {
        final Map expected = new HashMap();
        PersistentMap map = PersistentMap.EMPTY;
        for (int i = 0; i < 500; i++) {
            // Keys are multiples of 37 from 0 to 18463, giving 500 distinct entries.
            final Integer key = i * 37;
            expected.put(key, "v" + i);
            map = put(map, key, "v" + i);
        }
        final PersistentMap before = map;
        // A null key with a null value is supported, and the map before it keeps its 500 entries.
        map = put(map, null, null);
        expected.put(null, null);
        assertEquals(500, before.size());
        assertFalse(before.containsKey(null));
        assertEquals(expected, map);
        assertEquals(expected.hashCode(), map.hashCode());
        assertEquals(expected.keySet(), map.keySet());
        assertTrue(map.containsKey(null));
        assertTrue(map.containsValue("v7") && map.values().contains(null));
        assertTrue(map.entrySet().contains(new HashMap.SimpleEntry(null, null)));
        assertEquals("{1=a}", put(PersistentMap.EMPTY, 1, "a").toString());
        // The mutating Map methods throw, so only withEntry produces changes.
        assertThrows(UnsupportedOperationException.class, () -> before.put(1, 2));
        assertThrows(UnsupportedOperationException.class, () -> before.remove(0));
        assertThrows(UnsupportedOperationException.class, before::clear);
    }

    @Test
    public void collidingHashesKeepEveryEntry() {
        // "Aa", "BB" and "C#" all hash to 2112 (for example 65*31+97), so all three share a hash.
        // "Ab" hashes to 2113 and is absent.
        final PersistentMap map = put(put(put(PersistentMap.EMPTY, "Aa", 1), "BB", 2), "C#", 3);
        assertEquals("Aa".hashCode(), "BB".hashCode());
        assertEquals(Arrays.asList(3, 1, 2, 3, null), Arrays.asList(map.size(), map.get("Aa"), map.get("BB"), map.get("C#"), map.get("Ab")));
        // Replacing "BB" gives a new map while the original keeps 2.
        final PersistentMap changed = put(map, "BB", 5);
        assertEquals(Arrays.asList(3, 5, 2), Arrays.asList(changed.size(), changed.get("BB"), map.get("BB")));
    }

    @Test
    public void updateThatChangesNothingGivesSameMap() {
        final PersistentMap map = put(put(PersistentMap.EMPTY, 1, "a"), "Aa", "b");
        // Returning the old value, or an equal value, gives back the same instance.
        assertSame(map, map.withEntry(1, old -> old));
        assertSame(map, put(map, "Aa", "b"));
        // An absent key is still added even when the function returns its old value, so the size
        // goes from 2 to 3.
        assertEquals(3, map.withEntry(2, old -> old).size());
    }
}
