/*
 * Turns SigningKeyEntry pairs into an unmodifiable, insertion-ordered map of names to public keys,
 * and rejects a repeated name.
 */
package unnamed;

import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    public static Map<String, PublicKey> ofEntries(SigningKeyEntry... entries) {
        LinkedHashMap<String, PublicKey> map = new LinkedHashMap<>();
        for (SigningKeyEntry entry : entries) {
            // put returns the value it replaced, so a non-null result means this key was already
            // added.
            if (map.put((String) entry.first, (PublicKey) entry.second) != null) {
                throw new IllegalArgumentException("Duplicate key " + entry.first);
            }
        }
        return Collections.unmodifiableMap(map);
    }
}
