/*
 * Lists the editing-key actions; editsText marks the four that change text rather than only
 * moving.
 */
package unnamed;

public enum KeyCommand {
    LEFT_CHAR(false),
    RIGHT_CHAR(false),
    LINE_START(false),
    LINE_END(false),
    DELETE_PREV_CHAR(true),
    DELETE_NEXT_CHAR(true),
    NEW_LINE(true),
    TAB(true);

    public final boolean editsText;

    KeyCommand(final boolean editsText) {
        this.editsText = editsText;
    }
}
