package unnamed;

public final class LifecycleJobObserver implements pj0 {
    public final LifecycleEvent startEvent;
    public final ValueHolder jobHolder;
    public final vs scope;
    public final LifecycleEvent stopEvent;
    public final kk destroyChannel;
    public final pq0 dispatcher;
    public final SuspendBlock block;

    public LifecycleJobObserver(
        final LifecycleEvent startEvent,
        final ValueHolder jobHolder,
        final vs scope,
        final LifecycleEvent stopEvent,
        final kk destroyChannel,
        final pq0 dispatcher,
        final SuspendBlock block
    ) {
        this.startEvent = startEvent;
        this.jobHolder = jobHolder;
        this.scope = scope;
        this.stopEvent = stopEvent;
        this.destroyChannel = destroyChannel;
        this.dispatcher = dispatcher;
        this.block = block;
    }

    @Override
    public final void e(final rj0 owner, final LifecycleEvent event) {
        if (event == this.startEvent) {
            final pq0 awaitedDispatcher = this.dispatcher;
            this.jobHolder.value = Utils.launch(
                this.scope,
                null,
                new LaunchArgs(
                    awaitedDispatcher,
                    this.block,
                    null,
                    8
                ),
                3
            );
            return;
        }
        if (event == this.stopEvent) {
            final Cancellable activeJob = (Cancellable) this.jobHolder.value;
            if (activeJob != null) {
                activeJob.cancel(null);
            }
            this.jobHolder.value = null;
        }

        if (event == LifecycleEvent.ON_DESTROY) {
            this.destroyChannel.g(UnitObject.INSTANCE);
        }
    }
}
