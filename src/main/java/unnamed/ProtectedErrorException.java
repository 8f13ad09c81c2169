/*
 * A server error that keeps the HTTP status and request id; status 403 with code "denied" gives
 * the message "Server error 403: denied".
 */
package unnamed;

public final class ProtectedErrorException extends ServerErrorException {
    public final int statusCode;
    public final String requestId;

    public ProtectedErrorException(int statusCode, String code, String requestId) {
        super("Server error " + statusCode + ": " + code, code);
        this.statusCode = statusCode;
        this.requestId = requestId;
    }
}
