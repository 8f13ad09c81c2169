/*
 * Holds a pointer position packed into a single long.
 */
package unnamed;

public final class PointerPosition {
    public final long packed;

    public PointerPosition(final long packed) {
        this.packed = packed;
    }
}
