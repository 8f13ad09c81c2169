package unnamed

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class DeviceStatusProvider(val context: Context) {
    // READY, or the first of permission, app notifications and the flash channel that is off.
    fun currentStatus(): FlashProgressStatus {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return FlashProgressStatus.PERMISSION_REQUIRED
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) return FlashProgressStatus.NOTIFICATIONS_DISABLED
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        if (channel == null || channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return FlashProgressStatus.CHANNEL_DISABLED
        }
        return FlashProgressStatus.READY
    }

    companion object {
        const val CHANNEL_ID = "firmware_flash"
    }
}

// Creating an existing channel again changes nothing, so a channel the user turned off stays off.
fun ensureNotificationChannel(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(DeviceStatusProvider.CHANNEL_ID, "固件刷写", NotificationManager.IMPORTANCE_DEFAULT)
    )
}
