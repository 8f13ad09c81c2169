/*
 * Value type for a relative reflective curve segment, with equality, hashing and a string form
 * over its four offsets. Float.compare in equals treats NaN as equal to itself and 0.0 as unequal
 * to -0.0, in line with Float.hashCode. The hash folds the fields in declaration order, and dy2 is
 * added last without a multiplier.
 */
package unnamed;

/**
 * Path segment for a reflective curve given relative to the current point.
 */
public final class RelativeReflectiveCurveTo extends PathSegment {
    public final float dx1;
    public final float dy1;
    public final float dx2;
    public final float dy2;

    public RelativeReflectiveCurveTo(final float dx1, final float dy1, final float dx2, final float dy2) {
        super(2);
        this.dx1 = dx1;
        this.dy1 = dy1;
        this.dx2 = dx2;
        this.dy2 = dy2;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelativeReflectiveCurveTo)) {
            return false;
        }
        final RelativeReflectiveCurveTo that = (RelativeReflectiveCurveTo) other;
        if (Float.compare(this.dx1, that.dx1) != 0) {
            return false;
        }
        if (Float.compare(this.dy1, that.dy1) != 0) {
            return false;
        }
        if (Float.compare(this.dx2, that.dx2) != 0) {
            return false;
        }
        return Float.compare(this.dy2, that.dy2) == 0;
    }

    @Override
    public final int hashCode() {
        final int hash = Float.hashCode(this.dx1) * 31;
        final int withDy1 = DataClassHelpers.hashStep(this.dy1, hash, 31);
        final int withDx2 = DataClassHelpers.hashStep(this.dx2, withDy1, 31);
        return Float.hashCode(this.dy2) + withDx2;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("RelativeReflectiveCurveTo(dx1=");
        sb.append(this.dx1);
        sb.append(", dy1=").append(this.dy1);
        sb.append(", dx2=").append(this.dx2);
        sb.append(", dy2=");
        return DataClassHelpers.appendAndClose(sb, this.dy2, ')');
    }
}
