/*
 * Holds a coroutineScope bridge, a render step that runs the mapper or skips to the group end, and
 * a close that keeps the original failure.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class CoreFunctions {
    public static Object coroutineScope(final Function2 block, final Continuation completion) {
        return CoroutineScopeKt.coroutineScope(block, completion);
    }

    public static void render(final CircuitBreaker circuitBreaker, final RetryPredicate shouldRetry, final boolean retryCount, final RetryDelay retryDelay,
                              final RequestBuilder requestBuilder, final ResponseParser responseParser, final ResponseMapper mapper, final Composer composer, final int changed) {
        // Bit 0 forces a run, and low bits equal to 2 mean unchanged. With skipping on, changed=2
        // skips, while changed=3 or changed=0 runs.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            mapper.invoke(composer, Integer.valueOf(0));
        } else {
            composer.skipToGroupEnd();
        }
    }

    // Closes the resource; a failure to close is added to the cause instead of replacing it.
    public static void closeFinally(final AutoCloseable resource, final Throwable cause) throws Exception {
        if (resource == null) {
            return;
        }
        // Without a cause, a close failure propagates as it is.
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            // The original failure stays primary; any close error, even an Error, is attached to
            // it.
            cause.addSuppressed(closeError);
        }
    }
}
