/*
 * Maps an error chain to a ServiceFailureKind by walking from the outermost error inward. The
 * first recognized type decides the kind.
 */
package unnamed;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;

public abstract class ServiceFailures {
    // Looks at the error and at most seven causes; null when none is a service failure.
    public static ServiceFailureKind classify(final Throwable error) {
        Throwable cause = error;
        // The depth cap also ends a cycle of causes. Example: an IOException wrapping a
        // ConnectException returns NETWORK_UNAVAILABLE on the second pass.
        for (int depth = 0; depth < 8 && cause != null; depth++) {
            // ConnectException and NoRouteToHostException extend SocketException, so they are
            // tested before the generic SocketException branch. Otherwise they would come out as
            // SERVICE_UNAVAILABLE.
            if (cause instanceof UnknownHostException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException) {
                return ServiceFailureKind.NETWORK_UNAVAILABLE;
            }
            if (cause instanceof SSLException) {
                return ServiceFailureKind.SECURE_TRANSPORT_UNAVAILABLE;
            }
            if (cause instanceof SocketException) {
                return ServiceFailureKind.SERVICE_UNAVAILABLE;
            }
            if (cause instanceof ServerErrorException && "APP_UPDATE_REQUIRED".equals(((ServerErrorException) cause).code)) {
                return ServiceFailureKind.APP_UPDATE_REQUIRED;
            }
            cause = cause.getCause();
        }
        return null;
    }
}
