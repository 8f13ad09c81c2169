/*
 * One shared, immutable, raw-typed empty map.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class EmptyHeaderMap {
    public static final Map EMPTY = Collections.emptyMap();
}
