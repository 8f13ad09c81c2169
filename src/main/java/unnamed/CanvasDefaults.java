/*
 * One shared Canvas created at class load with no bitmap attached.
 */
package unnamed;

import android.graphics.Canvas;

public abstract class CanvasDefaults {
    public static final Canvas CANVAS = new Canvas();
}
