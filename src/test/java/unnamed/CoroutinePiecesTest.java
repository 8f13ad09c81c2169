/*
 * Exercises coroutine helpers from Java by passing Function2 lambdas as suspend blocks. Blocking
 * checks go through run, which wraps runBlocking. Background checks launch on the default
 * dispatcher through Utils.launch and hand values back through queues or latches with five-second
 * timeouts. cancelAndJoin then waits for the job to finish before the test asserts on its end
 * state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.YieldKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: kotlinx.coroutines looks for android.os.Build, which must not fail outside the sandbox.
@RunWith(RobolectricTestRunner.class)
public class CoroutinePiecesTest {
    /**
     * Jobs launched here run on background threads, so results come back through thread-safe
     * queues and latches.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

    private static Object run(final Function2 block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    private void cancelAndJoin(final Job job) throws InterruptedException {
        job.cancel(null);
        // Joining inside runBlocking blocks the test thread until the cancelled job has completed,
        // so later assertions see its final state.
        run((s, c) -> job.join((Continuation) c));
    }

    @Test
    public void suspendWithCollectsUntilCancelled() throws InterruptedException {
        final MutableStateFlow flow = StateFlowKt.MutableStateFlow(1);
        final LinkedBlockingQueue seen = new LinkedBlockingQueue();
        // Defaults 3 sets bit 0, so the null context is replaced by the empty one.
        final Job job = Utils.launch(scope, null, (s, c) -> SuspendHelpers.suspendWith(flow,
            (value, cont) -> { seen.add(value); return Unit.INSTANCE; }, (Continuation) c), 3);
        // The state flow's current value 1 arrives first, then 2 after setValue.
        assertEquals(1, seen.poll(5, TimeUnit.SECONDS));
        flow.setValue(2);
        assertEquals(2, seen.poll(5, TimeUnit.SECONDS));
        cancelAndJoin(job);
        assertTrue(job.isCancelled());
    }

    @Test
    public void awaitSuspensionReturnsOpenedResourceAndClosesItOnCancel() throws InterruptedException {
        final List closed = new ArrayList();
        final CountDownLatch opened = new CountDownLatch(2);
        final Opener opener = new Opener() {
            // The first open records fd2 and yields, so awaitSuspension returns fd2 normally; the
            // second records fd1 and suspends until cancelled, so cancellation must close fd1.
            public Object open(final ValueHolder fd, final Continuation c) {
                fd.value = "fd" + opened.getCount();
                opened.countDown();
                return opened.getCount() == 1 ? YieldKt.yield(c) : DelayKt.awaitCancellation(c);
            }

            public void close(final Object fd) {
                closed.add(fd);
            }
        };
        assertEquals("fd2", run((s, c) -> Coroutines.awaitSuspension(opener, (Continuation) c)));
        final Job job = Utils.launch(scope, null, (s, c) -> Coroutines.awaitSuspension(opener, (Continuation) c), 3);
        // The latch reaches zero only after the second open, so cancellation lands while that open
        // is suspended.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        cancelAndJoin(job);
        // fd2 is absent: a resource returned normally is not closed by awaitSuspension.
        assertEquals(Arrays.asList("fd1"), closed);
    }

    @Test
    public void suspendInvokerEmitsBothValuesAcrossSuspensions() throws InterruptedException {
        final List seen = new ArrayList();
        final SuspendInvoker invoker = new SuspendInvoker("a", "b");
        assertEquals(Unit.INSTANCE, run((s, c) -> invoker.invoke(
            (value, cont) -> { seen.add(value); return YieldKt.yield(cont); }, (Continuation) c)));
        assertEquals(Arrays.asList("a", "b"), seen);
    }

    @Test
    public void dispatcherRunsWhatItIsHanded() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        // The latch proves the Runnable ran, whatever thread the dispatcher uses.
        DispatcherHolder.dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void scopedActionRunnerRunsActionWithItsParts() {
        final List args = new ArrayList();
        final ValueSource source = () -> 1;
        // The action receives source and the two null parts positionally, and get returns Unit
        // after running it.
        final ScopedActionRunner runner = new ScopedActionRunner((a, b, c) -> args.addAll(Arrays.asList(a, b, c)), source, null, null);
        assertEquals(Unit.INSTANCE, runner.get());
        assertEquals(Arrays.asList(source, null, null), args);
    }
}
