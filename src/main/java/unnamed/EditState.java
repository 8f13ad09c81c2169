/*
 * Mutable holder for one modified flag, which is false until set.
 */
package unnamed;

public final class EditState {
    public boolean modified;
}
