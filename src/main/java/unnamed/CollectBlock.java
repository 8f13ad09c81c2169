/*
 * A two-argument coroutine block. When the collector has an upstream and the observer's node is
 * attached, it hands the collector's coordinates and a BoundsLambda to upstream.collect. Otherwise
 * it returns Unit without suspending.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Hands the observer's bounds, resolved in the collector's coordinates, on to the upstream collector.
 */
public final class CollectBlock implements Function2 {
    public final ChannelCollector collector;
    public final NodeCoordinates observer;
    public final ValueProvider block;
    public final BoundsLambda bounds;

    public CollectBlock(final ChannelCollector collector, final NodeCoordinates observer, final ValueProvider block, final BoundsLambda bounds, final Continuation completion) {
        this.collector = collector;
        this.observer = observer;
        this.block = block;
        this.bounds = bounds;
    }

    @Override
    public Object invoke(final Object scope, final Object completion) {
        final UpstreamSource upstream = this.collector.upstream;
        if (upstream == null || !this.observer.getNode().attached) {
            return Unit.INSTANCE;
        }
        // The coordinates are the collector's own; the observer reaches upstream only inside
        // bounds, and the completion argument passes through as the continuation.
        return upstream.collect(NodeUtils.requireCoordinates(this.collector), this.bounds, (Continuation) completion);
    }
}
