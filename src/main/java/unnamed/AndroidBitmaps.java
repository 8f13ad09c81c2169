package unnamed;

import android.graphics.Bitmap;

public abstract class AndroidBitmaps {
    public static Bitmap asAndroidBitmap(final r6 image) {
        return image.a;
    }
}
