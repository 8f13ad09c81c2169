package unnamed;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Tracks items while tracking is on and reports their end to its owner once it stops.
 */
public final class TrackingNode {
    public final ItemSet trackedItems = new ItemSet();
    public final CoroutineScope scope;
    public final FlowCollector source;
    public FlowCollector owner;
    public TrackedItem currentItem;

    public TrackingNode(final CoroutineScope scope, final FlowCollector source) {
        this.scope = scope;
        this.source = source;
    }

    public CoroutineScope coroutineScope() {
        return this.scope;
    }

    public void startTracking() {
        this.owner = this.source;
    }
}
