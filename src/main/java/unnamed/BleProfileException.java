package unnamed;

public final class BleProfileException extends Exception {
    public BleProfileException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
