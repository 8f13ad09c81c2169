package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DelayedTaskTest {
    private static DelayedTask task(final long nanos) {
        return new DelayedTask(nanos) {
            @Override
            public void run() {
            }
        };
    }

    @Test
    public void scheduledTasksComeOutEarliestFirst() {
        final TaskHeap heap = new TaskHeap();
        final ScheduleState queue = new ScheduleState();
        final DelayedTask late = task(300);
        final DelayedTask early = task(100);
        final DelayedTask middle = task(200);
        assertEquals(0, late.scheduleInto(0, heap, queue));
        assertEquals(0, early.scheduleInto(0, heap, queue));
        assertEquals(0, middle.scheduleInto(0, heap, queue));
        assertEquals(early, heap.items[0]);
        early.a();
        assertEquals(middle, heap.items[0]);
        assertEquals(2, heap.size);
        middle.dispose();
        assertEquals(late, heap.items[0]);
    }

    @Test
    public void closedQueueAndDisposedTaskAreRefused() {
        final TaskHeap heap = new TaskHeap();
        final ScheduleState queue = new ScheduleState();
        queue.closed = 1;
        assertEquals(1, task(5).scheduleInto(0, heap, queue));
        assertEquals(0, heap.size);
        final DelayedTask disposed = task(5);
        disposed.a();
        queue.closed = 0;
        assertEquals(2, disposed.scheduleInto(0, heap, queue));
        assertThrows(IllegalArgumentException.class, () -> disposed.setHeap(heap));
    }
}
