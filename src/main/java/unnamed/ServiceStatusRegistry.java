/*
 * A process-wide map from service id to ServiceEntry that records startup outcomes. markReady
 * moves a STARTING entry to READY and signals its start callback. fail reports a startup failure
 * through the start callback or a later loss through the failure callback, depending on the
 * current status. Unknown ids are ignored, and each entry's own lock serialises these changes.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import kotlin.NoWhenBranchMatchedException;

public abstract class ServiceStatusRegistry {
    public static final ConcurrentHashMap registry = new ConcurrentHashMap<>();

    public static void markReady(final String serviceId) {
        final ServiceEntry entry = (ServiceEntry) registry.get(serviceId);
        if (entry == null) {
            return;
        } else {
            synchronized (entry.lock) {
                // Only a STARTING entry becomes READY, so repeated calls signal readiness once.
                if (entry.status == ServiceStatus.STARTING) {
                    entry.status = ServiceStatus.READY;
                    entry.startCallback.emit(ReadySignal.INSTANCE);
                }

            }
        }
    }

    public static void fail(final String serviceId, final String reason) {
        final ServiceEntry entry = (ServiceEntry) registry.get(serviceId);
        if (entry == null) {
            return;
        } else {
            synchronized (entry.lock) {
                // Ordinal 0 becomes FAILED and reports a StartupException to the start callback;
                // ordinal 1 becomes LOST and reports a ServiceFailure flagged true; ordinals 2 to
                // 4 change nothing.
                switch (entry.status.ordinal()) {
                    case 0:
                        entry.status = ServiceStatus.FAILED;
                        entry.startCallback.emit(new StartupException(reason));
                        break;
                    case 1:
                        entry.status = ServiceStatus.LOST;
                        entry.failureCallback.emit(new ServiceFailure(new IllegalStateException(reason), true));
                        break;
                    case 2:
                    case 3:
                    case 4:
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

            }
        }
    }
}
