/*
 * Wires the app together in onCreate. One DeviceStatusProvider is used both as the status provider
 * and as the last FlashController argument. A LaunchStatusProvider forwards block-state changes to
 * the controller. A ViewModelProvider factory creates the controller inside the activity's own
 * ViewModelStore, and onDestroy clears that store, so the controller's lifetime ends with the
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import java.time.Clock;
import kotlin.Unit;

// The start: creates the controller with its repository and providers, which sets the security
// check going. Screens are not part of this program; they would call the controller's actions.
public final class MainActivity extends Activity implements ViewModelStoreOwner {
    public final ViewModelStore store = new ViewModelStore();
    public FlashController controller;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        final DeviceStatusProvider deviceStatus = new DeviceStatusProvider(context);
        // The lambda reads this.controller only when a broadcast arrives. Broadcasts are delivered
        // on the main thread after onCreate returns, and by then the field has been set.
        final LaunchStatusProvider launchStatus = new LaunchStatusProvider(context, deviceStatus, status -> {
            // The status arrives as Object through Function1, so it is cast back to
            // FlashProgressStatus.
            this.controller.showNotificationWarning((FlashProgressStatus) status);
            return Unit.INSTANCE;
        });
        final FlashRepository repository = new FlashRepository(new SessionManager(context, Clock.systemUTC()));
        // get runs the factory only when the store has no FlashController yet. Because the store
        // is a plain field, a recreated activity gets a new store and a new controller.
        this.controller = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(final Class<T> modelClass) {
                return modelClass.cast(new FlashController(repository, new AppConfig(), deviceStatus, launchStatus,
                        new SessionStateDelegate(), deviceStatus));
            }
        }).get(FlashController.class);
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return this.store;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the store calls onCleared on the controller.
        this.store.clear();
    }
}
