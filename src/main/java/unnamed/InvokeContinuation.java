/*
 * Continuation frame for SuspendInvoker.invoke: on resume it stores the result, sets label's sign
 * bit to mark a resumption, and re-enters invoke with itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.FlowCollector;

public final class InvokeContinuation extends ContinuationImpl {
    public final SuspendInvoker owner;
    public Object value;
    public int label;
    public FlowCollector collector;

    public InvokeContinuation(final SuspendInvoker owner, final Continuation parent) {
        super(parent);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.value = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
