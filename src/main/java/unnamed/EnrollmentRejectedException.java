package unnamed;

public final class EnrollmentRejectedException extends Exception {
    public final String code;
    public final String requestId;

    public EnrollmentRejectedException(String code, String requestId) {
        super("Enrollment was rejected: " + code);
        this.code = code;
        this.requestId = requestId;
    }
}
