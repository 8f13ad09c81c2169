/*
 * Runs a two-step suspend sequence. Label 0 emits first, label 1 resumes after that emit, and
 * label 2 resumes after second is emitted. The collector is kept in the continuation across the
 * first suspension.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.FlowCollector;

/** Emits its first value and then its second one to a collector. */
public final class SuspendInvoker {
    public final Object first;
    public final Object second;

    public SuspendInvoker(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object invoke(FlowCollector collector, final Continuation completion) {
        final InvokeContinuation continuation;
        // A sign bit set in the label marks a resumption, and clearing the bit recovers the state.
        // Otherwise a new InvokeContinuation wraps the caller's continuation.
        if (completion instanceof InvokeContinuation && (((InvokeContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (InvokeContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new InvokeContinuation(this, completion);
        }
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(continuation.value);
                // Saved because, after a suspension, re-entry reads the collector from here in
                // case 1.
                continuation.collector = collector;
                continuation.label = 1;
                if (collector.emit(this.first, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            case 1:
                collector = continuation.collector;
                // A failed first emit, including cancellation, is rethrown here, and second is
                // never emitted.
                ResultKt.throwOnFailure(continuation.value);
                break;
            case 2:
                ResultKt.throwOnFailure(continuation.value);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Cleared before the last emit, since no later state reads it.
        continuation.collector = null;
        continuation.label = 2;
        if (collector.emit(this.second, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        return Unit.INSTANCE;
    }
}
