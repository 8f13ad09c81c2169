/*
 * Pairs a TapNode with a position packed in a long.
 */
package unnamed;

public final class TapAction {
    public final TapNode node;
    public final long position;

    public TapAction(final TapNode node, final long position) {
        this.node = node;
        this.position = position;
    }
}
