/*
 * Coroutine dispatcher that passes every block straight to the wrapped executor and does not look
 * at the coroutine context.
 */
package unnamed;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

public final class DispatcherImpl extends CoroutineDispatcher {
    public final Executor executor;

    public DispatcherImpl(final Executor executor, final int flags) {
        this.executor = executor;
    }

    @Override
    public void dispatch(final CoroutineContext context, final Runnable block) {
        this.executor.execute(block);
    }
}
