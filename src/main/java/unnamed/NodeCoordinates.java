package unnamed;

/**
 * A node's place in the root: its left/top and size.
 */
public final class NodeCoordinates {
    public final State node;
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public NodeCoordinates(final State node, final float left, final float top, final float width, final float height) {
        this.node = node;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public State getNode() {
        return this.node;
    }

    /** The other node's bounds in these coordinates, cut to this node's size when clipped. */
    public Bounds boundsOf(final NodeCoordinates other, final boolean clip) {
        final float left = other.left - this.left;
        final float top = other.top - this.top;
        if (!clip) {
            return new Bounds(left, top, left + other.width, top + other.height);
        }
        return new Bounds(Math.max(left, 0.0f), Math.max(top, 0.0f),
            Math.min(left + other.width, this.width), Math.min(top + other.height, this.height));
    }
}
