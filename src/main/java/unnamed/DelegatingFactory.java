/*
 * Creates DelegateNode states for one NodeDelegate and, on update, points an existing DelegateNode
 * at this factory's delegate.
 */
package unnamed;

final class DelegatingFactory extends StateFactoryBase {
    public final NodeDelegate delegate;

    public DelegatingFactory(NodeDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final State create() {
        return new DelegateNode(this.delegate);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Equality is identity of the delegate, while hashCode uses the delegate's own
            // hashCode.
            return obj instanceof DelegatingFactory && this.delegate == ((DelegatingFactory) obj).delegate;
        }
        return true;
    }

    @Override
    public final void update(State state) {
        ((DelegateNode) state).currentDelegate = this.delegate;
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }
}
