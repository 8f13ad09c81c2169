/*
 * Checks DelayedTask scheduling into a TaskHeap. scheduleInto returns 0 when the task is added, 1
 * when the ScheduleState is closed and 2 when the task was disposed. The heap's root stays the
 * smallest nanoTime across removals from the root and from the middle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DelayedTaskTest {
    /**
     * No-op task with a fixed time; only nanoTime ordering matters here.
     */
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
        // Disposing the root removes it and promotes the next earliest task.
        early.dispose();
        assertEquals(middle, heap.items[0]);
        assertEquals(2, heap.size);
        middle.dispose();
        assertEquals(late, heap.items[0]);

        // a task disposed from the middle of the heap leaves the rest earliest first
        final TaskHeap several = new TaskHeap();
        final DelayedTask[] tasks = {task(1), task(4), task(2), task(5), task(6), task(7), task(3)};
        for (final DelayedTask each : tasks) {
            each.scheduleInto(0, several, queue);
        }
        // Removing 5 from inside the heap must restore ordering, or draining would not give
        // ascending times.
        tasks[3].dispose();
        final List<Long> drained = new ArrayList<>();
        // Drains by repeatedly disposing the root and recording its time each round.
        while (several.size > 0) {
            drained.add(several.items[0].nanoTime);
            several.items[0].dispose();
        }
        assertEquals(List.of(1L, 2L, 3L, 4L, 6L, 7L), drained);
    }

    @Test
    public void closedQueueAndDisposedTaskAreRefused() {
        final TaskHeap heap = new TaskHeap();
        final ScheduleState queue = new ScheduleState();
        queue.closed = 1;
        assertEquals(1, task(5).scheduleInto(0, heap, queue));
        assertEquals(0, heap.size);
        final DelayedTask disposed = task(5);
        disposed.dispose();
        queue.closed = 0;
        assertEquals(2, disposed.scheduleInto(0, heap, queue));
        // A disposed task refuses to be attached to a heap.
        assertThrows(IllegalArgumentException.class, () -> disposed.setHeap(heap));
    }
}
