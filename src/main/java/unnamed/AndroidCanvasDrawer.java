/*
 * Implements DrawTarget by forwarding each draw, clip and transform call to a wrapped
 * android.graphics.Canvas. The canvas starts as CanvasDefaults.CANVAS and is replaced by assigning
 * the public field. Points and sizes arrive packed into one long, with x or width in the high 32
 * bits and y or height in the low 32 bits. Points carry float bit patterns, while image offsets
 * and sizes are read as plain ints. save, saveLayer and restore map onto the canvas's own state
 * stack, so callers must balance them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;

public final class AndroidCanvasDrawer implements DrawTarget {
    /**
     * Reused by drawImageRect to avoid an allocation per call; both rects are created together on
     * first use, so dstRect is non-null whenever srcRect is.
     */
    public Rect srcRect;
    public Rect dstRect;
    public Canvas canvas = CanvasDefaults.CANVAS;

    public void drawImage(final ImageBitmap image, final PaintWrapper paint) {
        this.canvas.drawBitmap(AndroidBitmaps.asAndroidBitmap(image), 0.0f, 0.0f, paint.paint);
    }

    public void scale(final float x, final float y) {
        this.canvas.scale(x, y);
    }

    public void rotate(final float degrees) {
        this.canvas.rotate(degrees);
    }

    /**
     * A center whose high word holds the bits of 10f and low word the bits of 20f draws the circle
     * at (10, 20).
     */
    public void drawCircle(final float radius, final long center, final PaintWrapper paint) {
        this.canvas.drawCircle(
            Float.intBitsToFloat((int) (center >> 32)),
            Float.intBitsToFloat((int) (center & 0xffffffffL)),
            radius,
            paint.paint
        );
    }

    /**
     * Offsets and sizes here are integer pairs, not float bits: offset (5, 8) with size (30, 40)
     * gives a source rect of left 5, top 8, right 35, bottom 48. The destination always starts at
     * (0, 0) and spans dstSize, so any placement must come from the canvas transform.
     */
    public void drawImageRect(final ImageBitmap image, final long srcOffset, final long srcSize, final long dstSize, final PaintWrapper paint) {
        if (this.srcRect == null) {
            this.srcRect = new Rect();
            this.dstRect = new Rect();
        }

        final Canvas canvas = this.canvas;
        final Bitmap bitmap = AndroidBitmaps.asAndroidBitmap(image);
        final Rect src = this.srcRect;
        final int left = src.left = (int) (srcOffset >> 32);
        final int top = src.top = (int) (srcOffset & 0xffffffffL);
        src.right = left + (int) (srcSize >> 32);
        src.bottom = top + (int) (srcSize & 0xffffffffL);

        final Rect dst = this.dstRect;
        dst.left = 0;
        dst.top = 0;
        dst.right = (int) (dstSize >> 32);
        dst.bottom = (int) (dstSize & 0xffffffffL);

        canvas.drawBitmap(bitmap, src, dst, paint.paint);
    }

    public void clipRect(final float left, final float top, final float right, final float bottom, final int clipOp) {
        Region.Op op = Region.Op.INTERSECT;
        // Op 0 subtracts the rectangle from the clip; every other value intersects with it.
        if (clipOp == 0) {
            op = Region.Op.DIFFERENCE;
        }

        this.canvas.clipRect(left, top, right, bottom, op);
    }

    public void translate(final float dx, final float dy) {
        this.canvas.translate(dx, dy);
    }

    public void drawPath(final PathWrapper polygonPath, final PaintWrapper paint) {
        final Canvas canvas = this.canvas;
        // Because the parameter is already typed PathWrapper, this branch is taken only for a null
        // path, which then throws instead of reaching the canvas.
        if (!(polygonPath instanceof PathWrapper)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        // drawPath and drawRect convert the paint through Utils.toAndroidPaint, while the other
        // draw methods read paint.paint directly.
        canvas.drawPath(polygonPath.path, Utils.toAndroidPaint(paint));
    }

    public void restore() {
        this.canvas.restore();
    }

    public void drawRoundRect(final float left, final float top, final float right, final float bottom, final float radiusX, final float radiusY, final PaintWrapper paint) {
        this.canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, paint.paint);
    }

    public void save() {
        this.canvas.save();
    }

    public void drawLine(final long p0, final long p1, final PaintWrapper paint) {
        this.canvas.drawLine(
            Float.intBitsToFloat((int) (p0 >> 32)),
            Float.intBitsToFloat((int) (p0 & 0xffffffffL)),
            Float.intBitsToFloat((int) (p1 >> 32)),
            Float.intBitsToFloat((int) (p1 & 0xffffffffL)),
            paint.paint
        );
    }

    public void disableZ() {
        this.canvas.disableZ();
    }

    public void saveLayer(final BoundsRect bounds, final PaintWrapper paint) {
        // ALL_SAVE_FLAG saves the full canvas state with the offscreen layer, which is composited
        // back on the matching restore().
        this.canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, paint.paint, Canvas.ALL_SAVE_FLAG);
    }

    public void drawRect(final float left, final float top, final float right, final float bottom, final PaintWrapper paint) {
        this.canvas.drawRect(left, top, right, bottom, Utils.toAndroidPaint(paint));
    }

    public void transform(final float[] matrix) {
        // An identity matrix is skipped, so no Matrix is allocated and the transform stays
        // untouched; any other array is copied into a fresh Matrix and concatenated onto the
        // current transform.
        if (!FloatArrays.isIdentity(matrix)) {
            final Matrix androidMatrix = new Matrix();
            ComposeSupport.copyValues(androidMatrix, matrix);
            this.canvas.concat(androidMatrix);
        }
    }

    public void enableZ() {
        this.canvas.enableZ();
    }

    public void clipPath(final PathWrapper polygonPath) {
        final Canvas canvas = this.canvas;
        if (!(polygonPath instanceof PathWrapper)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        canvas.clipPath(polygonPath.path, Region.Op.INTERSECT);
    }

    public void drawArc(final float left, final float top, final float right, final float bottom, final float startAngle, final float sweepAngle, final PaintWrapper paint) {
        // useCenter is false, so only the arc itself is drawn, without lines to the oval's centre.
        this.canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, false, paint.paint);
    }
}
