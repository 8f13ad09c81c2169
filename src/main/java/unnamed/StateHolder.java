/*
 * Mutable box around a single boolean value.
 */
package unnamed;

public final class StateHolder {
    public boolean value;
}
