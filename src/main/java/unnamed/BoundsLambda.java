/*
 * ValueProvider that defers to ChannelCollector.resolveRetainedValue with its captured collector,
 * observer and block.
 */
package unnamed;

public final class BoundsLambda implements ValueProvider {
    public final int mode;
    public final ChannelCollector collector;
    public final NodeCoordinates observer;
    public final ValueProvider block;

    public BoundsLambda(final ChannelCollector collector, final NodeCoordinates observer, final ValueProvider block, final int mode) {
        this.mode = mode;
        this.collector = collector;
        this.observer = observer;
        this.block = block;
    }

    @Override
    public Object provide() {
        // Resolves afresh on each call; nothing is cached here.
        return ChannelCollector.resolveRetainedValue(this.collector, this.observer, this.block);
    }
}
