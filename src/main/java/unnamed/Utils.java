package unnamed;

import android.graphics.Paint;

public abstract class Utils {
    public static Paint toAndroidPaint(final g7 paint) {
        return paint.a;
    }
}
