/*
 * Applies one KeyCommand to an EditorBuffer when invoked. The movement commands call moveBy with
 * -1 or 1, or moveToLineEdge with false or true. The deletes call delete with -1 or 1. NEW_LINE
 * and TAB insert a newline or a tab. In a single-line session those two change nothing and set
 * result to false. Every other command leaves result as the caller set it.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class KeyCommandLambda extends Lambda implements StateSource {
    public final KeyCommand command;
    public final TextInputSession session;
    public final BooleanHolder result;
    public final int mode;

    public KeyCommandLambda(final KeyCommand command, final TextInputSession session, final BooleanHolder result, final int mode) {
        // Arity 1: invoke takes the EditorBuffer as its single argument.
        super(1);
        this.command = command;
        this.session = session;
        this.result = result;
        this.mode = mode;
    }

    public final Object invoke(final Object obj) {
        final EditorBuffer buffer = (EditorBuffer) obj;
        switch (this.command) {
            case LEFT_CHAR:
                buffer.moveBy(-1);
                break;
            case RIGHT_CHAR:
                buffer.moveBy(1);
                break;
            case LINE_START:
                buffer.moveToLineEdge(false);
                break;
            case LINE_END:
                buffer.moveToLineEdge(true);
                break;
            case DELETE_PREV_CHAR:
                buffer.delete(-1);
                break;
            case DELETE_NEXT_CHAR:
                buffer.delete(1);
                break;
            default:
                // a single line keeps new lines and tabs out and leaves the key unhandled
                if (this.session.singleLine) {
                    // Nothing here sets result to true, so the caller's starting value stands for
                    // every other command.
                    this.result.value = false;
                } else {
                    // Only NEW_LINE and TAB reach this branch, because the other six commands have
                    // their own cases.
                    buffer.insert(this.command == KeyCommand.TAB ? "\t" : "\n");
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
