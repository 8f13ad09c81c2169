/*
 * Holds one Paint reference, keeping the same object rather than a copy.
 */
package unnamed;

import android.graphics.Paint;

public final class PaintWrapper {
    public final Paint paint;

    public PaintWrapper(final Paint paint) {
        this.paint = paint;
    }
}
