/*
 * Removes and returns the DelayedTask at the given index.
 */
package unnamed;

public interface HeapNode {
    DelayedTask removeAt(int index);
}
