package unnamed;

import android.graphics.Paint;

public final class g7 {
    public final Paint a;

    public g7(final Paint a) {
        this.a = a;
    }
}
