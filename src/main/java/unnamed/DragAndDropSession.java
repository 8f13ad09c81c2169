/*
 * Mutable holder for an active flag and an untyped reference.
 */
package unnamed;

public final class DragAndDropSession {
    public boolean active;
    public Object selfReference;
}
