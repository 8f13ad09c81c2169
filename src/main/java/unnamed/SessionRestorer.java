/*
 * Three independent flags for whether quota, mode and device are restored, fixed at construction.
 */
package unnamed;

public final class SessionRestorer {
    public final boolean restoreQuota;
    public final boolean restoreMode;
    public final boolean restoreDevice;

    public SessionRestorer(final boolean restoreQuota, final boolean restoreMode, final boolean restoreDevice) {
        this.restoreQuota = restoreQuota;
        this.restoreMode = restoreMode;
        this.restoreDevice = restoreDevice;
    }
}
