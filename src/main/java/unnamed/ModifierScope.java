/*
 * Holds values by Keys; setting the same key again replaces its value.
 */
package unnamed;

import java.util.HashMap;

public final class ModifierScope {
    public final HashMap<Keys, Object> values = new HashMap<>();

    public void set(final Keys key, final Object value) {
        this.values.put(key, value);
    }
}
