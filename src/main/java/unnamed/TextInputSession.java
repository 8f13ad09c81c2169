/*
 * Holds a field's current value, layout and flags, plus state objects for input, edits and dead
 * keys. applyCommands folds committed texts into a local copy and hands the result to
 * onValueChange. value changes only when the owner assigns it.
 */
package unnamed;

import java.util.List;
import kotlin.jvm.functions.Function1;

/**
 * A text field's hardware-key input: edits are reported through onValueChange; its owner sets the value.
 */
public final class TextInputSession {
    public final InputState inputState = new InputState();
    public final EditState editState = new EditState();
    public final DeadKeyState deadKeys = new DeadKeyState();
    public final TextLayoutWrapper layout;
    public final Object offsetMapping;
    public final Function1 onValueChange;
    public final boolean editable;
    public final boolean singleLine;
    public EditorValue value;

    public TextInputSession(final EditorValue value, final TextLayoutWrapper layout, final Object offsetMapping, final Function1 onValueChange, final boolean editable, final boolean singleLine) {
        this.value = value;
        this.layout = layout;
        this.offsetMapping = offsetMapping;
        this.onValueChange = onValueChange;
        this.editable = editable;
        this.singleLine = singleLine;
    }

    /** Replaces the selection with each committed text, the cursor placed as its newCursorPosition says. */
    public void applyCommands(final List commands) {
        String text = this.value.text;
        long selection = this.value.selection;
        for (final Object command : commands) {
            // Any command that is not a CommitText throws ClassCastException.
            final CommitText commit = (CommitText) command;
            // Min and max accept a reversed selection, where start is after end.
            final int start = Math.min(TextRanges.start(selection), TextRanges.end(selection));
            final int end = Math.max(TextRanges.start(selection), TextRanges.end(selection));
            text = text.substring(0, start) + commit.text + text.substring(end);
            // Example: with text abcd, selection 1 to 3 and commit XY, the text becomes aXYd.
            // newCursorPosition 1 puts the cursor at 3, after XY; 0 puts it at 1, before XY.
            final int cursor = commit.newCursorPosition > 0
                ? start + commit.text.length() + commit.newCursorPosition - 1
                : start + commit.newCursorPosition;
            // Clamping keeps a far-reaching position inside the text. The collapsed selection
            // makes the next commit insert at the cursor.
            final int clamped = Math.max(0, Math.min(cursor, text.length()));
            selection = TextRanges.of(clamped, clamped);
        }
        // Called once, even for an empty list, in which case the value is unchanged.
        this.onValueChange.invoke(new EditorValue(text, selection));
    }
}
