/*
 * Comparator for signing key entries, ordered by the Instant in their second field; the id takes
 * no part in the ordering.
 */
package unnamed;

import java.time.Instant;
import java.util.Comparator;

// Latest expiry first
public final class ExpiryOrder implements Comparator<SigningKeyEntry> {
    public final int id;

    public ExpiryOrder(final int id) {
        this.id = id;
    }

    @Override
    public int compare(final SigningKeyEntry first, final SigningKeyEntry second) {
        // Comparing second to first reverses natural order, so the later Instant sorts ahead.
        return ((Instant) second.second).compareTo((Instant) first.second);
    }
}
