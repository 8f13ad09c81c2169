package unnamed;

import java.time.Duration;
import java.time.Instant;

public abstract class Validity {
    /**
     * Outside the leaf's window the identity cannot be used or renewed. Inside it, renewal is due
     * once the last third of the window has begun.
     */
    public static InstallationKeyManager.IdentityState stateAt(final Instant now, final Instant notBefore, final Instant notAfter) {
        if (now.isBefore(notBefore) || now.isAfter(notAfter)) {
            return InstallationKeyManager.IdentityState.RenewalFailed;
        }
        final Instant renewalFrom = notAfter.minus(Duration.between(notBefore, notAfter).dividedBy(3));
        return now.isBefore(renewalFrom) ? InstallationKeyManager.IdentityState.Active : InstallationKeyManager.IdentityState.RenewalBlocked;
    }
}
