/*
 * Hands out the platform Bitmap an ImageBitmap holds, without copying.
 */
package unnamed;

import android.graphics.Bitmap;

public abstract class AndroidBitmaps {
    public static Bitmap asAndroidBitmap(final ImageBitmap image) {
        return image.bitmap;
    }
}
