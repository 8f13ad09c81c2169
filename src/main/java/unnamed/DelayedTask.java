/*
 * A delayed coroutine task that sits in a TaskHeap ordered by nanoTime. The _heap field holds the
 * owning heap, or the DISPOSED marker once the task is cancelled. scheduleInto inserts the task
 * and setHeap records the owner; dispose removes the task and blocks any later scheduling. Both
 * scheduleInto and dispose lock the task first and the heap second.
 */
package unnamed;

import kotlinx.coroutines.DisposableHandle;

public abstract class DelayedTask implements Runnable, Comparable, DisposableHandle {
    /**
     * Holds the owning heap or Markers.DISPOSED; setHeap reads it without a lock, so it is
     * volatile.
     */
    private volatile Object _heap;
    public long nanoTime;
    /**
     * Starts at -1 and is the position dispose passes to removeAt.
     */
    public int heapIndex;

    public DelayedTask(final long nanoTime) {
        this.nanoTime = nanoTime;
        this.heapIndex = -1;
    }

    @Override
    public final void dispose() {
        // dispose is idempotent: a second call sees DISPOSED and returns. The field is read again
        // under the heap lock before removal, since ownership may change between the two reads.
        synchronized (this) {
            final Object current = this._heap;
            if (current == Markers.DISPOSED) {
                return;
            }
            final HeapNode heap;
            if (current instanceof TaskHeap) {
                heap = (TaskHeap) current;
            } else {
                heap = null;
            }

            if (heap != null) {
                synchronized (heap) {
                    final Object latest = this._heap;
                    final HeapNode owner;
                    if (latest instanceof HeapNode) {
                        owner = (HeapNode) latest;
                    } else {
                        owner = null;
                    }

                    if (owner != null) {
                        heap.removeAt(this.heapIndex);
                    }
                }
            }

            // Set even if the task never entered a heap, so a later scheduleInto returns 2.
            this._heap = Markers.DISPOSED;
        }
    }

    /**
     * Returns 0 when the task is added, 1 when the queue is closed and 2 when the task is already
     * disposed. heap.nextNanos only moves forward, to the earlier of now and the head task's time.
     */
    public final int scheduleInto(long now, final TaskHeap heap, final ScheduleState queue) {
        synchronized (this) {
            if (this._heap != Markers.DISPOSED) {
                synchronized (heap) {
                    final DelayedTask[] tasks = heap.items;
                    final DelayedTask firstTask;
                    if (tasks != null) {
                        firstTask = tasks[0];
                    } else {
                        firstTask = null;
                    }

                    final boolean closed = UnsafeAccess.unsafe.getIntVolatile(queue, ScheduleState.closedOffset) == 1;
                    if (!closed) {
                        if (firstTask == null) {
                            heap.nextNanos = now;
                        } else {
                            final long firstNanos = firstTask.nanoTime;
                            // Comparisons use differences so ordering survives nanoTime overflow.
                            // Example: first task at 100 and now 150 gives -50, so now becomes
                            // 100; with nextNanos 80, nextNanos becomes 100.
                            if (firstNanos - now < 0L) {
                                now = firstNanos;
                            }
                            final long nextNanos = heap.nextNanos;
                            if (now - nextNanos > 0L) {
                                heap.nextNanos = now;
                            } else {
                                now = nextNanos;
                            }
                        }

                        // Clamps the task so it never fires before the heap's clock; continuing
                        // the example, a task at 90 is moved to 100.
                        if (this.nanoTime - now < 0L) {
                            this.nanoTime = now;
                        }

                        heap.add(this);
                        return 0;
                    }
                    return 1;
                }
            }
        }
        return 2;
    }

    @Override
    public final int compareTo(final Object other) {
        // Uses the same difference-based ordering as scheduleInto, returning only -1, 0 or 1.
        final long diff = this.nanoTime - ((DelayedTask) other).nanoTime;
        return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
    }

    public final void setHeap(final TaskHeap heap) {
        // Giving a heap to a disposed task fails the requirement check instead of reviving it.
        if (this._heap != Markers.DISPOSED) {
            this._heap = heap;
            return;
        }
        Checks.requireFailed("Failed requirement.");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Delayed[nanos=");
        sb.append(this.nanoTime);
        sb.append(']');
        return sb.toString();
    }

}
