/*
 * Handles connection announcements for a shared HolderState. On each announcement it stores the
 * connection and builds fresh RenewalInfo from the queue's callback, its executor and a platform
 * object. That object comes from ModernApi on API 34 and above and from LegacyApi otherwise. It
 * then switches the queue to state 1 and drains its pending items to the handler; errors go
 * straight to the queue.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;

public final class PendingDrainCallback extends ComposeSupport {
    public final HolderState state;

    public PendingDrainCallback(final HolderState state) {
        this.state = state;
    }

    public final void onError(final Throwable throwable) {
        this.state.queue.onError(throwable);
    }

    public final void onNext(final Connection announcement) {
        final HolderState state = this.state;
        state.connection = announcement;
        MessageQueue queue = state.queue;
        state.renewal = new RenewalInfo(
            state.connection,
            queue.callback,
            queue.executor,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ModernApi.obtain() : LegacyApi.obtain()
        );
        queue = state.queue;
        final ArrayList pendingSnapshot = new ArrayList();
        // Under the write lock, the state change and the copy-and-clear of pending happen as one
        // step for anyone holding the same lock.
        queue.lock.writeLock().lock();
        try {
            queue.state = 1;
            pendingSnapshot.addAll(queue.pending);
            queue.pending.clear();
        } finally {
            queue.lock.writeLock().unlock();
        }
        // The copied list is posted after unlocking, so the handler works on it outside the lock.
        queue.handler.post(new PendingUpdate(pendingSnapshot, queue.state, null));
    }
}
