/*
 * Per-holder mutable state: a fixed queue, plus a connection and a renewal that are set later.
 */
package unnamed;

public final class HolderState {
    public final MessageQueue queue;
    public Connection connection;
    public RenewalInfo renewal;

    public HolderState(final MessageQueue queue) {
        this.queue = queue;
    }
}
