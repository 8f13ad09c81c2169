/*
 * Outcome of HandshakeSession.acceptResponse: accepted, still pending on a poll, or rejected.
 */
package unnamed;

public enum HandshakeStatus {
    ACCEPTED,
    PENDING,
    REJECTED
}
