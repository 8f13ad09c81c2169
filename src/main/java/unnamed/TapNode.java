/*
 * Holds a coroutine scope and a mutable map of values keyed by TapLocals; coroutineScope returns
 * that scope.
 */
package unnamed;

import java.util.HashMap;
import kotlinx.coroutines.CoroutineScope;

public final class TapNode {
    public final CoroutineScope scope;
    public final HashMap<TapLocals, Object> locals = new HashMap<>();

    public TapNode(final CoroutineScope scope) {
        this.scope = scope;
    }

    public CoroutineScope coroutineScope() {
        return this.scope;
    }
}
