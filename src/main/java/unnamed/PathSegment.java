/*
 * Base class for path segments, each tagged by an int kind.
 */
package unnamed;

public abstract class PathSegment {
    public final int kind;

    public PathSegment(final int kind) {
        this.kind = kind;
    }
}
