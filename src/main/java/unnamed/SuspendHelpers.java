/*
 * Collects a SharedFlow through a suspend state machine. The continuation's label records whether
 * collection has started.
 */
package unnamed;

import kotlin.KotlinNothingValueException;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.SharedFlow;

public abstract class SuspendHelpers {
    /** Hands every value of the shared flow to the collector; ends only when the caller is cancelled. */
    public static Object suspendWith(final SharedFlow flow, final FlowCollector collector, final Continuation completion) {
        final SuspendingCallContinuation continuation;
        // A sign bit set in the label marks a continuation that is being resumed: the bit is
        // cleared and the stored label picks the state. Any other completion gets a fresh
        // continuation.
        if (completion instanceof SuspendingCallContinuation
            && (((SuspendingCallContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (SuspendingCallContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new SuspendingCallContinuation(completion);
        }
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(continuation.result);
                // Label 1 is set before collect, so a later resumption lands in case 1.
                continuation.label = 1;
                if (flow.collect(collector, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(continuation.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A SharedFlow's collect does not return normally, so reaching this line throws.
        // Cancellation arrives as a failure result, which case 1 rethrows.
        throw new KotlinNothingValueException();
    }
}
