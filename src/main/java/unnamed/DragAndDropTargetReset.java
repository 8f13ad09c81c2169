/*
 * A traversal callback whose behaviour is chosen by which constructor built it. The three-argument
 * constructor (mode 0) visits drag-and-drop sessions: inactive sessions skip their subtree, and a
 * session with a non-null self reference fails a requirement check. The one-argument constructor
 * (mode 1) inspects drag events and stops the whole traversal at the first cancelled event,
 * setting the shared holder to false. The owner and session constructor arguments are not stored.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class DragAndDropTargetReset extends Lambda implements StateSource {
    public final int mode;
    public final StateHolder state;

    public DragAndDropTargetReset(final SuspendInvoker owner, final DragAndDropSession session, final StateHolder state) {
        super(1);
        this.mode = 0;
        this.state = state;
    }

    public final Object invoke(final Object ctx) {
        final int mode = this.mode;
        final TraversalResult result = TraversalResult.ContinueTraversal;
        final StateHolder rectHolder = this.state;

        switch (mode) {
            case 0: {
                final DragAndDropSession session = (DragAndDropSession) ctx;
                if (!session.active) {
                    return TraversalResult.SkipSubtreeAndContinueTraversal;
                }
                if (session.selfReference != null) {
                    Checks.requireFailed("DragAndDropTarget self reference must be null at the start of a drag and drop session");
                }
                session.selfReference = null;
                rectHolder.value = rectHolder.value;
                return result;
            }
            default: {
                final DragEventData event = (DragEventData) ctx;
                if (event.cancelled) {
                    rectHolder.value = false;
                    return TraversalResult.CancelTraversal;
                }
                // Events that are not cancelled leave the holder untouched and let the traversal
                // continue.
                return result;
            }
        }
    }

    public DragAndDropTargetReset(final StateHolder state) {
        super(1);
        this.mode = 1;
        this.state = state;
    }
}
