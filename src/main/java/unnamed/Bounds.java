/*
 * Immutable float rectangle that packs its top-left corner into one long and moves by such a
 * packed offset.
 */
package unnamed;

public final class Bounds {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Bounds(final float left, final float top, final float right, final float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public long origin() {
        // left's raw bits fill the high 32 bits and top's the low 32; the mask stops a negative
        // top from filling the high half.
        return ((long) Float.floatToRawIntBits(this.left) << 32) | (Float.floatToRawIntBits(this.top) & 0xffffffffL);
    }

    public Bounds translate(final long offset) {
        // Unpacks the same layout, so passing another Bounds' origin shifts this one by that left
        // and top.
        final float dx = Float.intBitsToFloat((int) (offset >> 32));
        final float dy = Float.intBitsToFloat((int) (offset & 0xffffffffL));
        return new Bounds(this.left + dx, this.top + dy, this.right + dx, this.bottom + dy);
    }
}
