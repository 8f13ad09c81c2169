/*
 * Wraps a composable block in a keyed group and copies a column-major 4x4 matrix into an Android
 * 3x3 one.
 */
package unnamed;

import android.graphics.Matrix;
import kotlin.jvm.functions.Function2;

public abstract class ComposeSupport {
    public static ComposableWrapper lambda(final int key, final Function2 block, final Composer composer) {
        return new ComposableWrapper(key, block);
    }

    /** Sets an android 3x3 matrix from a column-major 4x4 one. */
    public static void copyValues(final Matrix matrix, final float[] values) {
        // Element (row r, column c) sits at c*4+r; rows and columns x, y and w are kept, z is
        // dropped, so values[12] and values[13] supply the translation.
        matrix.setValues(new float[] {
            values[0], values[4], values[12],
            values[1], values[5], values[13],
            values[3], values[7], values[15]
        });
    }
}
