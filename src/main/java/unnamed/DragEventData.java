/*
 * Mutable holder for one cancelled flag, which is false until set.
 */
package unnamed;

public final class DragEventData {
    public boolean cancelled;
}
