/*
 * Base class holding one int value fixed at construction.
 */
package unnamed;

public abstract class VersionBase {
    public final int value;

    public VersionBase(final int value) {
        this.value = value;
    }
}
