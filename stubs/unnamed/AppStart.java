package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the stand-ins: the keystore stand-in installed, the licence
 * server stand-in up (stubs/hosts points api.example at it), MainActivity created. Once the
 * security check has settled it prints the controller's state. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            final FlashController controller = Robolectric.buildActivity(MainActivity.class).setup().get().controller;
            settle(controller);
            System.out.println(controller.getStateFlow().getValue());
            System.out.println("isLicenseVerifying=" + controller.isLicenseVerifying() + " canProceed=" + controller.canProceed());
        }
    }

    // Runs the main looper until the security check and any flash job have ended, for at most 30 s.
    public static void settle(final FlashController controller) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final kotlinx.coroutines.Job flash = controller.getLicenseVerifyJob();
            if (controller.getStateFlow().getValue().getPhase() != FlashPhase.SECURITY_CHECK && (flash == null || !flash.isActive())) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
