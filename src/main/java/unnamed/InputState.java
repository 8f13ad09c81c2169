/*
 * A single mutable untyped field, null until something assigns it.
 */
package unnamed;

public final class InputState {
    public Object lastEdit;
}
