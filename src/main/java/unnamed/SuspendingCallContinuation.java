package unnamed;

public final class SuspendingCallContinuation extends pr {
    public Object result;
    public int label;

    @Override
    public final Object q(final Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        SuspendHelpers.suspendWith(null, null, this);
        return ws.COROUTINE_SUSPENDED;
    }

    public SuspendingCallContinuation(final or owner) {
        super(owner);
    }
}
