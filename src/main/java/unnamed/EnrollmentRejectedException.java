/*
 * Server error for a rejected enrollment; it keeps the request id alongside the error code.
 */
package unnamed;

public final class EnrollmentRejectedException extends ServerErrorException {
    public final String requestId;

    public EnrollmentRejectedException(String code, String requestId) {
        super("Enrollment was rejected: " + code, code);
        this.requestId = requestId;
    }
}
