package unnamed;

import android.graphics.Paint;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public abstract class Utils {
    /** kotlinx launch; bit 0 of defaults takes the empty context. */
    public static Job launch(final CoroutineScope scope, final CoroutineContext context, final Function2 block, final int defaults) {
        return BuildersKt.launch(scope, (defaults & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, CoroutineStart.DEFAULT, block);
    }

    public static Paint toAndroidPaint(final g7 paint) {
        return paint.a;
    }
}
