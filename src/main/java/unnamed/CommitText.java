/*
 * Immutable pair of text to commit and the new cursor position.
 */
package unnamed;

public final class CommitText {
    public final String text;
    public final int newCursorPosition;

    public CommitText(final String text, final int newCursorPosition) {
        this.text = text;
        this.newCursorPosition = newCursorPosition;
    }
}
