/*
 * Creates StateImpl objects carrying this factory's callback and, on update, points an existing
 * state at that callback; two factories are equal only when they hold the very same callback
 * instance.
 */
package unnamed;

final class StateFactory extends StateFactoryBase {

    public final StateSource callback;

    public StateFactory(StateSource stateSource) {
        this.callback = stateSource;
    }

    @Override
    public final State create() {
        StateImpl stateImpl = new StateImpl();
        stateImpl.callback = this.callback;
        return stateImpl;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof StateFactory && this.callback == ((StateFactory) o).callback);
    }

    @Override
    public final void update(State state) {
        ((StateImpl) state).callback = this.callback;
    }

    @Override
    public final int hashCode() {
        return this.callback.hashCode();
    }
}
