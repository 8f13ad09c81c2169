/*
 * Zero-argument lambda: each get call runs first with the stored source, key and scope, then
 * returns Unit, keeping no result.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class ScopedActionRunner extends Lambda implements ValueSource {
    public final ActionRunner first;
    public final ValueSource second;
    public final ActionKey key;
    public final ScopeHolder scope;

    public ScopedActionRunner(final ActionRunner first, final ValueSource second, final ActionKey key, final ScopeHolder scope) {
        super(0);
        this.first = first;
        this.second = second;
        this.key = key;
        this.scope = scope;
    }

    public final Object get() {
        this.first.run(this.second, this.key, this.scope);
        return Unit.INSTANCE;
    }
}
