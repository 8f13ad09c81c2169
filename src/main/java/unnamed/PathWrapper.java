/*
 * Holds one Path reference, keeping the same object rather than a copy.
 */
package unnamed;

import android.graphics.Path;

public final class PathWrapper {
    public final Path path;

    public PathWrapper(final Path path) {
        this.path = path;
    }
}
