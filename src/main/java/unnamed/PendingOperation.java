/*
 * Pairs a BleOperation with the CompletableDeferred through which its resulting BleEvent can reach
 * whoever awaits it.
 */
package unnamed;

import kotlinx.coroutines.CompletableDeferred;

public final class PendingOperation {
    public final BleOperation operation;
    public final CompletableDeferred<BleEvent> callback;

    public PendingOperation(final BleOperation operation, final CompletableDeferred<BleEvent> callback) {
        this.operation = operation;
        this.callback = callback;
    }
}
