package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class InvokeContinuation extends pr {
    public final SuspendInvoker owner;
    public Object value;
    public int label;
    public FlowCollector collector;

    public InvokeContinuation(final SuspendInvoker owner, final Continuation parent) {
        super(parent);
        this.owner = owner;
    }

    @Override
    public final Object q(final Object result) {
        this.value = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
