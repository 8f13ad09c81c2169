/*
 * Continuation frame for SuspendHelpers.suspendWith; on resume it re-enters that function with
 * itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class SuspendingCallContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        SuspendHelpers.suspendWith(null, null, this);
        // The call's own return value is discarded, and COROUTINE_SUSPENDED is reported to the
        // caller every time.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public SuspendingCallContinuation(final Continuation owner) {
        super(owner);
    }
}
