package unnamed;

import android.text.Layout;
import android.text.StaticLayout;

/**
 * The text and selection a key command edits; the caller compares them with the value it started from.
 */
public final class EditorBuffer {
    public String text;
    public long selection;
    public final Object offsetMapping;
    public final Layout layout;
    public final InputState state;

    public EditorBuffer(final EditorValue value, final Object offsetMapping, final Layout layout, final InputState state) {
        this.text = value.text;
        this.selection = value.selection;
        this.offsetMapping = offsetMapping;
        this.layout = layout;
        this.state = state;
    }

    public int min() {
        return Math.min(TextRanges.start(this.selection), TextRanges.end(this.selection));
    }

    public int max() {
        return Math.max(TextRanges.start(this.selection), TextRanges.end(this.selection));
    }

    public void moveTo(final int offset) {
        this.selection = TextRanges.of(offset, offset);
    }

    /** Moves the cursor by one code point, or collapses a selection to the side it moves to. */
    public void moveBy(final int direction) {
        if (min() != max()) {
            moveTo(direction < 0 ? min() : max());
        } else {
            final int cursor = min();
            if (direction < 0 ? cursor > 0 : cursor < this.text.length()) {
                moveTo(this.text.offsetByCodePoints(cursor, direction));
            }
        }
    }

    /** Line edges come from a layout of the text as it is now, with the given layout's paint and width. */
    public void moveToLineEdge(final boolean end) {
        final Layout layout = StaticLayout.Builder.obtain(this.text, 0, this.text.length(), this.layout.getPaint(), this.layout.getWidth()).build();
        final int line = layout.getLineForOffset(max());
        int offset = end ? layout.getLineEnd(line) : layout.getLineStart(line);
        if (end && offset > layout.getLineStart(line) && this.text.charAt(offset - 1) == '\n') {
            offset--;
        }
        moveTo(offset);
    }

    /** Deletes the selection, or the code point on the given side of the cursor. */
    public void delete(final int direction) {
        int start = min();
        int end = max();
        if (start == end) {
            if (direction < 0 ? start == 0 : end == this.text.length()) {
                return;
            }
            if (direction < 0) {
                start = this.text.offsetByCodePoints(start, -1);
            } else {
                end = this.text.offsetByCodePoints(end, 1);
            }
        }
        replace(start, end, "");
    }

    public void insert(final String inserted) {
        replace(min(), max(), inserted);
    }

    private void replace(final int start, final int end, final String inserted) {
        this.text = this.text.substring(0, start) + inserted + this.text.substring(end);
        moveTo(start + inserted.length());
    }
}
