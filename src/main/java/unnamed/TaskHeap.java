/*
 * Keeps DelayedTask objects ordered by compareTo in an array heap, with the first in order at
 * index 0. A task's heapIndex equals its array slot, and swap keeps the two in step, so removeAt
 * can take a task out from the middle. add and removeAt both lock the heap itself, and removed
 * tasks get index -1.
 */
package unnamed;

import java.util.Arrays;

/** Binary min-heap of delayed tasks, earliest first; each task knows its index in the heap. */
public final class TaskHeap implements HeapNode {
    public DelayedTask[] items;
    public int size;
    public long nextNanos;

    public synchronized void add(final DelayedTask task) {
        task.setHeap(this);
        // Storage starts at four slots and doubles when full; for example, the fifth add grows it
        // to eight.
        if (this.items == null) {
            this.items = new DelayedTask[4];
        } else if (this.size == this.items.length) {
            this.items = Arrays.copyOf(this.items, this.size * 2);
        }
        this.items[this.size] = task;
        task.heapIndex = this.size++;
        this.siftUp(task.heapIndex);
    }

    @Override
    public synchronized DelayedTask removeAt(final int index) {
        // The index must be below size.
        final DelayedTask removed = this.items[index];
        this.size--;
        // The last task fills the gap. It may belong above or below that spot, so both sifts run
        // and at most one of them moves it.
        if (index < this.size) {
            this.swap(index, this.size);
            this.items[this.size] = null;
            this.siftDown(index);
            this.siftUp(index);
        } else {
            this.items[this.size] = null;
        }
        removed.setHeap(null);
        removed.heapIndex = -1;
        return removed;
    }

    private void siftUp(int i) {
        // The parent of slot i is (i-1)/2; for example, slots 3 and 4 share parent 1.
        while (i > 0 && this.items[(i - 1) / 2].compareTo(this.items[i]) > 0) {
            this.swap(i, (i - 1) / 2);
            i = (i - 1) / 2;
        }
    }

    private void siftDown(int i) {
        while (2 * i + 1 < this.size) {
            int child = 2 * i + 1;
            if (child + 1 < this.size && this.items[child + 1].compareTo(this.items[child]) < 0) {
                child++;
            }
            // The smaller child is chosen so that the swap keeps both subtrees ordered. On a tie
            // the task stays put.
            if (this.items[i].compareTo(this.items[child]) <= 0) {
                return;
            }
            this.swap(i, child);
            i = child;
        }
    }

    private void swap(final int i, final int j) {
        final DelayedTask first = this.items[i];
        final DelayedTask second = this.items[j];
        this.items[i] = second;
        this.items[j] = first;
        first.heapIndex = j;
        second.heapIndex = i;
    }
}
