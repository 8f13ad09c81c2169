/*
 * Suspending collect over an observer's coordinates, plus a staged-value capability flag.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface BoundsCollector {
    Object collect(NodeCoordinates observer, ValueProvider block, Continuation completion);

    boolean supportsStagedValue();
}
