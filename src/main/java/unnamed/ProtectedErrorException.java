package unnamed;

public final class ProtectedErrorException extends Exception {
    public final int statusCode;
    public final String code;
    public final String requestId;

    public ProtectedErrorException(int statusCode, String code, String requestId) {
        super("Server error " + statusCode + ": " + code);
        this.statusCode = statusCode;
        this.code = code;
        this.requestId = requestId;
    }
}
