package unnamed;

import java.io.IOException;

public final class BleException extends IOException {
    public BleException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** The last argument is the defaults mask: the cause is left out. */
    public BleException(final String message, final int defaults) {
        this(message, (Throwable) null);
    }

    /** The argument is the defaults mask: the default message, no cause. */
    public BleException(final int defaults) {
        this("BLE device disconnected", (Throwable) null);
    }
}
