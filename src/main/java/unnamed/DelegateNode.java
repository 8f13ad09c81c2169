/*
 * A State whose current NodeDelegate can be replaced after construction.
 */
package unnamed;

public final class DelegateNode extends State {
    public NodeDelegate currentDelegate;

    public DelegateNode(final NodeDelegate delegate) {
        this.currentDelegate = delegate;
    }
}
