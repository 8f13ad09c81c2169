/*
 * Kinds of response key, with STANDARD as the single value.
 */
package unnamed;

public enum ResponseKeyKind {
    STANDARD
}
