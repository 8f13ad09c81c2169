package unnamed;

import java.util.List;

/** Runs the updates that waited for a connection, in the order they came. */
public final class PendingUpdate implements Runnable {
    public final List updates;
    public final int state;
    public final Throwable error;

    public PendingUpdate(final List updates, final int state, final Throwable error) {
        this.updates = updates;
        this.state = state;
        this.error = error;
    }

    @Override
    public void run() {
        for (final Object update : this.updates) {
            ((Runnable) update).run();
        }
    }
}
