/*
 * Carries one Android Bitmap in a single final field.
 */
package unnamed;

import android.graphics.Bitmap;

public final class ImageBitmap {
    public final Bitmap bitmap;

    public ImageBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
