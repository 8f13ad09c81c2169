/*
 * Ties a coroutine job to lifecycle events. On startEvent it launches block in scope with the
 * given dispatcher and keeps the job in jobHolder. On stopEvent it cancels that job and clears the
 * holder. On ON_DESTROY it sends Unit to destroyChannel.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class LifecycleJobObserver implements LifecycleEventObserver {
    public final Lifecycle.Event startEvent;
    public final ValueHolder jobHolder;
    public final CoroutineScope scope;
    public final Lifecycle.Event stopEvent;
    public final ChannelSender destroyChannel;
    public final CoroutineDispatcher dispatcher;
    public final SuspendBlock block;

    public LifecycleJobObserver(
        final Lifecycle.Event startEvent,
        final ValueHolder jobHolder,
        final CoroutineScope scope,
        final Lifecycle.Event stopEvent,
        final ChannelSender destroyChannel,
        final CoroutineDispatcher dispatcher,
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
    public final void onStateChanged(final LifecycleOwner owner, final Lifecycle.Event event) {
        if (event == this.startEvent) {
            final CoroutineDispatcher awaitedDispatcher = this.dispatcher;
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
            // The early return means a start event is never also handled as a stop or destroy
            // event.
            return;
        }
        // There is no return here, so a stopEvent equal to ON_DESTROY both cancels the job and
        // signals the channel.
        if (event == this.stopEvent) {
            final Job activeJob = (Job) this.jobHolder.value;
            // The holder is null if stop arrives before any start or twice in a row; nothing is
            // cancelled then.
            if (activeJob != null) {
                activeJob.cancel(null);
            }
            this.jobHolder.value = null;
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            // trySend does not suspend, and its result is not checked.
            this.destroyChannel.trySend(Unit.INSTANCE);
        }
    }
}
