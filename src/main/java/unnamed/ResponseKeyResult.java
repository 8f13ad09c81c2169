/*
 * Pairs a response Payload with a ResponseKeyKind, which is held in the field mode.
 */
package unnamed;

public final class ResponseKeyResult {
    public final Payload payload;
    public final ResponseKeyKind mode;

    public ResponseKeyResult(final Payload payload, final ResponseKeyKind mode) {
        this.payload = payload;
        this.mode = mode;
    }
}
