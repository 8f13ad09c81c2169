/*
 * Continuation frame for Coroutines.awaitSuspension that keeps its opener and fd across
 * suspension; resuming stores the result, sets label's sign bit and re-enters awaitSuspension.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendRunnerContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public Opener opener;
    public ValueHolder fd;

    public SuspendRunnerContinuation(final Continuation owner) {
        super(owner);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return Coroutines.awaitSuspension(null, this);
    }
}
