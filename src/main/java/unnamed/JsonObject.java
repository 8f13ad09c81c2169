/*
 * Holds a JSON object's members, keeping them in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class JsonObject {
    public final LinkedHashMap<String, Object> entries;

    public JsonObject(LinkedHashMap<String, Object> entries) {
        this.entries = entries;
    }
}
