/*
 * Session states PRE_COMM, SECURE and CLEARED, with no data attached.
 */
package unnamed;

public enum SessionState {
    PRE_COMM,
    SECURE,
    CLEARED
}
