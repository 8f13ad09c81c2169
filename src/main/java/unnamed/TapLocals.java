/*
 * Keys for TapNode's locals map; HANDLER is the only one.
 */
package unnamed;

public enum TapLocals {
    HANDLER
}
