package unnamed;

import java.util.concurrent.Executor;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

/** Hands each task to the shared worker pool of kotlinx.coroutines. */
public final class DispatcherBase implements Executor {
    public static final DispatcherBase INSTANCE = new DispatcherBase();

    @Override
    public void execute(final Runnable task) {
        Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, task);
    }
}
