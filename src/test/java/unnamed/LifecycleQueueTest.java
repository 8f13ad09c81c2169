/*
 * Two tests. LifecycleJobObserver starts a coroutine job at ON_START, cancels it and clears its
 * holder at ON_STOP, and sends Unit on a channel at ON_DESTROY. PendingDrainCallback switches a
 * MessageQueue's holder to ModernApi and hands the queued runnables to the main-looper handler
 * instead of running them inline.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleQueueTest {
    @Test
    public void observerRunsBlockBetweenStartAndStopAndSignalsDestroy() throws InterruptedException {
        final LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        // The owner lambda reads the array slot, so the registry can name itself as its own owner.
        lifecycle[0] = new LifecycleRegistry(() -> lifecycle[0]);
        // An unlimited channel accepts the destroy signal without a waiting receiver.
        final Channel channel = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        final ValueHolder jobHolder = new ValueHolder();
        final List ran = new ArrayList();
        lifecycle[0].addObserver(new LifecycleJobObserver(Lifecycle.Event.ON_START, jobHolder,
            CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), Lifecycle.Event.ON_STOP, new ChannelSender(channel),
            Dispatchers.getUnconfined(), (scope, c) -> { ran.add(scope); return DelayKt.awaitCancellation((Continuation) c); }));
        // ON_RESUME moves the registry through ON_START, so the block runs exactly once on the
        // unconfined dispatcher.
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        final Job job = (Job) jobHolder.value;
        assertTrue(job.isActive());
        assertEquals(1, ran.size());
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertTrue(job.isCancelled());
        assertNull(jobHolder.value);
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // The Unit sent at ON_DESTROY is what receive returns.
        assertEquals(Unit.INSTANCE, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> channel.receive((Continuation) c)));
    }

    @Test
    public void connectionDrainsPendingUpdatesOntoHandler() {
        // Runnable::run executes inline, yet the pending runnables still wait for the looper.
        final MessageQueue queue = new MessageQueue(new Handler(Looper.getMainLooper()), new Object(), Runnable::run);
        final List ran = new ArrayList();
        queue.pending.addAll(Arrays.asList((Runnable) () -> ran.add("a"), (Runnable) () -> ran.add("b")));
        final HolderState state = new HolderState(queue);
        // onNext sets state to 1 and empties pending without running anything. The runnables run
        // only when the main looper idles, and they run in their queued order.
        new PendingDrainCallback(state).onNext(null);
        assertTrue(state.renewal.api instanceof ModernApi);
        assertEquals(1, queue.state);
        assertTrue(queue.pending.isEmpty() && ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b"), ran);
    }
}
