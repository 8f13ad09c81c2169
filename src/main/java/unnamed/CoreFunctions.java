package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class CoreFunctions {
    public static Object coroutineScope(final Function2 block, final Continuation completion) {
        return CoroutineScopeKt.coroutineScope(block, completion);
    }

    public static void render(final CircuitBreaker circuitBreaker, final RetryPredicate shouldRetry, final boolean retryCount, final RetryDelay retryDelay,
                              final RequestBuilder requestBuilder, final ResponseParser responseParser, final ResponseMapper mapper, final r80 composer, final int changed) {
        if (composer.O(changed & 1, (changed & 3) != 2)) {
            mapper.h(composer, Integer.valueOf(0));
        } else {
            composer.R();
        }
    }
}
