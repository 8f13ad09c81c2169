package unnamed;

import android.graphics.Bitmap;

public final class r6 {
    public final Bitmap a;

    public r6(final Bitmap a) {
        this.a = a;
    }
}
