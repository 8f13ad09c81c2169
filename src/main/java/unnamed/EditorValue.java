/*
 * Immutable pair of text and packed selection; EditorBuffer starts from it, and callers compare
 * the edited buffer against it.
 */
package unnamed;

public final class EditorValue {
    public final String text;
    public final long selection;

    public EditorValue(final String text, final long selection) {
        this.text = text;
        this.selection = selection;
    }

    /** Bit 0 of the mask keeps the text, bit 1 the selection. */
    public static EditorValue copy(final EditorValue value, final String text, final long selection, final int mask) {
        // Example: mask 3 returns value's text and selection unchanged, and mask 0 takes both of
        // the given arguments.
        return new EditorValue((mask & 1) != 0 ? value.text : text, (mask & 2) != 0 ? value.selection : selection);
    }
}
