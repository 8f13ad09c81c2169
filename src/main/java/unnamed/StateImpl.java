/*
 * State subclass that adds one StateSource callback field.
 */
package unnamed;

public final class StateImpl extends State {
    public StateSource callback;
}
