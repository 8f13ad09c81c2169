/*
 * Mutable holder for one nullable Integer, which callers read and write directly.
 */
package unnamed;

public final class DeadKeyState {
    public Integer pendingDeadChar;
}
