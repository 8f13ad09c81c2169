package unnamed;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Emits to the node's owner that an item's tracking ended: mode 0 a tracked item cancelled, mode 1 the current item exited.
 */
public final class ItemJobBlock implements Function2 {
    public final TrackingNode node;
    public final TrackedItem item;
    public final int mode;

    public ItemJobBlock(final TrackingNode node, final TrackedItem item, final Continuation completion, final int mode) {
        this.node = node;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public Object invoke(final Object scope, final Object completion) {
        return this.node.owner.emit(new Pair(this.item, this.mode == 0 ? "cancel" : "exit"), (Continuation) completion);
    }
}
