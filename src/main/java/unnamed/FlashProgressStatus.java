/*
 * Results of DeviceStatusProvider.currentStatus: READY, or the first setting that blocks
 * notifications.
 */
package unnamed;

public enum FlashProgressStatus {
    READY, PERMISSION_REQUIRED, NOTIFICATIONS_DISABLED, CHANNEL_DISABLED
}
