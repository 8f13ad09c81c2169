package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;

/** The launched block: runs block on dispatcher in a child scope of the launching coroutine. */
public final class LaunchArgs implements Function2 {
    public final CoroutineDispatcher dispatcher;
    public final SuspendBlock block;

    public LaunchArgs(final CoroutineDispatcher dispatcher, final SuspendBlock block, final Continuation completion, final int flags) {
        this.dispatcher = dispatcher;
        this.block = block;
    }

    @Override
    public Object invoke(final Object scope, final Object continuation) {
        return BuildersKt.withContext(this.dispatcher, this.block, (Continuation) continuation);
    }
}
