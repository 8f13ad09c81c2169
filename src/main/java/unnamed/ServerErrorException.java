package unnamed;

// An error the server answered with, by its code.
public class ServerErrorException extends Exception {
    public final String code;

    public ServerErrorException(final String message, final String code) {
        super(message);
        this.code = code;
    }
}
