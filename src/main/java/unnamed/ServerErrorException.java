package unnamed;

// An error the server answered with, by its code.
public class ServerErrorException extends Exception {
    public final String errorCode;

    public ServerErrorException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
