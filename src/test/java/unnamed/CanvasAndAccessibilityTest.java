/*
 * Robolectric tests checking that AndroidCanvasDrawer forwards draws, clips and transforms to the
 * Canvas it holds, and that AccessibilityCompat reaches AccessibilityNodeInfo and a text layout.
 * RecordingCanvas logs one entry per overridden call, so the assertions read calls by index in
 * call order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasAndAccessibilityTest {
    /**
     * Backed by a 20×20 bitmap; each override records instead of drawing: the paint, a
     * cx,cy,radius string, the matrix or the region op.
     */
    static final class RecordingCanvas extends Canvas {
        final List<Object> calls = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(final float l, final float t, final float r, final float b, final Paint paint) {
            calls.add(paint);
        }

        @Override
        public void drawCircle(final float cx, final float cy, final float radius, final Paint paint) {
            calls.add(cx + "," + cy + "," + radius);
        }

        @Override
        public void concat(final Matrix matrix) {
            calls.add(matrix);
        }

        @Override
        public boolean clipRect(final float l, final float t, final float r, final float b, final Region.Op op) {
            calls.add(op);
            return true;
        }
    }

    @Test
    public void drawerLandsEveryCallOnItsCanvas() {
        final RecordingCanvas canvas = new RecordingCanvas();
        final AndroidCanvasDrawer drawer = new AndroidCanvasDrawer();
        drawer.canvas = canvas;
        final PaintWrapper paint = new PaintWrapper(new Paint());
        drawer.drawRect(0, 0, 5, 5, paint);
        // The center is packed into a long with x's float bits high and y's low, so center (1,2)
        // with radius 3 records as 1.0,2.0,3.0.
        drawer.drawCircle(3f, ((long) Float.floatToRawIntBits(1f) << 32) | Float.floatToRawIntBits(2f), paint);
        assertSame(paint.paint, canvas.calls.get(0));
        assertEquals("1.0,2.0,3.0", canvas.calls.get(1));

        // Op code 0 maps to DIFFERENCE and 1 to INTERSECT.
        drawer.clipRect(0, 0, 5, 5, 0);
        drawer.clipRect(0, 0, 5, 5, 1);
        assertSame(Region.Op.DIFFERENCE, canvas.calls.get(2));
        assertSame(Region.Op.INTERSECT, canvas.calls.get(3));

        // An identity 4×4 matrix adds no concat, so the call count stays at 4.
        final float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        drawer.transform(identity);
        assertEquals(4, canvas.calls.size());
        final float[] moved = identity.clone();
        // Indices 12 and 13 are the translations and index 0 the x scale of a column-major 4×4,
        // which becomes the 3×3 values [2,0,7, 0,1,9, 0,0,1].
        moved[12] = 7;
        moved[13] = 9;
        moved[0] = 2;
        drawer.transform(moved);
        final float[] values = new float[9];
        ((Matrix) canvas.calls.get(4)).getValues(values);
        assertArrayEquals(new float[] {2, 0, 7, 0, 1, 9, 0, 0, 1}, values, 0f);
    }

    @Test
    public void accessibilityHelpersReachThePlatform() {
        final AccessibilityNodeInfo node = new AccessibilityNodeInfo();
        AccessibilityCompat.setNodeDataSensitive(node, true);
        assertTrue(AccessibilityCompat.isAccessibilityDataSensitive(node));
        node.setContainerTitle("title");
        assertEquals("title", AccessibilityCompat.getContainerTitle(node));

        final String text = "hello brave world";
        final TextPaint paint = new TextPaint();
        final Layout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 1000).build();
        final TextLayoutWrapper wrapper = new TextLayoutWrapper(layout);
        final RectF all = new RectF(-1, -1, 2000, 2000);
        // The text is 17 characters long, so a rect covering everything with an always-true test
        // yields the single range 0 to 17.
        assertArrayEquals(new int[] {0, 17}, AccessibilityCompat.getRangesForRect(wrapper, all, 1, (segment, area) -> true));
        // one segment a word for granularity 1
        final List<RectF> segments = new ArrayList<>();
        // add returns true, and && false makes the test reject every segment, so the list only
        // counts the segments offered.
        AccessibilityCompat.getRangesForRect(wrapper, all, 1, (segment, area) -> segments.add(segment) && false);
        assertEquals(3, segments.size());
    }
}
