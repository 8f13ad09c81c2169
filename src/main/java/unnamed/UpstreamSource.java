/*
 * Suspend-style collect contract taking coordinates, a bounds provider and a continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface UpstreamSource {
    Object collect(NodeCoordinates coordinates, ValueProvider bounds, Continuation completion);
}
