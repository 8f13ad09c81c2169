/*
 * Registers a broadcast receiver in its constructor and removes it in close. close should run
 * once, because a second unregisterReceiver call throws. On either notification block-state
 * broadcast, it asks the DeviceStatusProvider for its current status and passes that status to the
 * listener. The intent's contents are never read.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import kotlin.jvm.functions.Function1;

// Hands on the device status each time the app's notifications or one of its channels is
// turned on or off, until closed.
public final class LaunchStatusProvider implements AutoCloseable {
    public final Context context;
    public final BroadcastReceiver receiver;

    public LaunchStatusProvider(final Context context, final DeviceStatusProvider statusProvider, final Function1 listener) {
        this.context = context;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                // Runs on the main thread, as dynamically registered receivers do by default, so
                // the listener must return quickly.
                listener.invoke(statusProvider.currentStatus());
            }
        };
        final IntentFilter filter = new IntentFilter(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
        filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from the system and from this app, and
        // both actions are system broadcasts.
        context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void close() {
        this.context.unregisterReceiver(this.receiver);
    }
}
