/*
 * Creates State objects and updates existing ones; subclasses supply both.
 */
package unnamed;

public abstract class StateFactoryBase {
    public abstract State create();

    public abstract void update(State state);
}
