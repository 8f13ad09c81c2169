/*
 * Immutable catalog entry: id, version, size and restore support. Without an equals override,
 * comparisons are by identity.
 */
package unnamed;

public final class CatalogItem {
    public final String id;
    public final String version;
    public final long size;
    public final boolean supportsRestore;

    public CatalogItem(final String id, final String version, final long size, final boolean supportsRestore) {
        this.id = id;
        this.version = version;
        this.size = size;
        this.supportsRestore = supportsRestore;
    }
}
