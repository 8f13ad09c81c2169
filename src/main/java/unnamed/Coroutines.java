/*
 * A hand-written suspend state machine: label 0 starts opening into a fresh holder, and label 1
 * resumes with the opener's result. A failure in either state closes any value already stored
 * before the error is rethrown.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class Coroutines {
    /** Suspends until the opener has opened its resource and returns it; closes it if opening fails or is cancelled. */
    public static Object awaitSuspension(final Opener opener, final Continuation completion) {
        final SuspendRunnerContinuation continuation;
        // A continuation with the sign bit set is this function's own resumption, reused after the
        // bit is cleared; any other caller gets a new wrapper.
        if (completion instanceof SuspendRunnerContinuation
            && (((SuspendRunnerContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (SuspendRunnerContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new SuspendRunnerContinuation(completion);
        }
        ValueHolder fd;
        try {
            switch (continuation.label) {
                case 0:
                    ResultKt.throwOnFailure(continuation.result);
                    fd = new ValueHolder();
                    // Opener and holder live in the continuation so case 1 and the catch can reach
                    // them after suspending.
                    continuation.opener = opener;
                    continuation.fd = fd;
                    // Set before opening, so a later resumption lands in case 1.
                    continuation.label = 1;
                    if (opener.open(fd, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                    break;
                case 1:
                    fd = continuation.fd;
                    // A failed or cancelled opening surfaces here and goes to the catch, which
                    // closes a value already stored.
                    ResultKt.throwOnFailure(continuation.result);
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (final Throwable failure) {
            // A failure before the holder exists, or before a value is stored, closes nothing.
            if (continuation.fd != null && continuation.fd.value != null) {
                continuation.opener.close(continuation.fd.value);
            }
            throw failure;
        }
        return fd.value;
    }
}
