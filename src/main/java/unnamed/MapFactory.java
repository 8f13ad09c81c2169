/*
 * Builds a mutable, insertion-ordered map from KeyValue pairs; a repeated key keeps its last
 * value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {
    public static Map mapOf(KeyValue... entries) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
