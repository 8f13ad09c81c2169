/*
 * Drives the FlashController of a Robolectric-built MainActivity through its phases, with
 * AndroidKeyStoreStandIn installed and one LicenceServerStandIn shared by the class. The first
 * test lets start-up run and checks where the real security check leaves the controller. The other
 * tests go through behindCheck, which settles start-up work, clears isLicenseVerifying and writes
 * stateFlow directly; each then calls controller actions and reads the resulting state. The quota
 * cases show that the first Quota value gates flashing and the second gates restoring.
 */
package unnamed

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlashControllerTest {
    companion object {
        /**
         * Created once in BeforeClass and closed in AfterClass, so every test talks to the same
         * server.
         */
        private var server: LicenceServerStandIn? = null

        @BeforeClass @JvmStatic
        fun standIns() {
            AndroidKeyStoreStandIn.install()
            server = LicenceServerStandIn()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server?.close()
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and
     * controller.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val controller = activity.get().controller

    private fun settle() = AppStart.settle(controller)

    // Behind the licence check: the tests set the controller's own state.
    private fun behindCheck(state: FlashState) {
        settle()
        // startScan does nothing while this flag is true, as the end of the scan and restore test
        // shows.
        controller.isLicenseVerifying = false
        controller.stateFlow.value = state
    }

    private val firmware = CatalogItem("fw-1", "2.0.1", 4096L, true)
    private val state get() = controller.stateFlow.value

    @Test
    fun startEndsAtTheRefusedSecurityCheck() {
        settle()
        assertEquals(FlashPhase.BLOCKED, state.phase)
        assertEquals(false, state.securityResult)
        // With LicenceServerStandIn the start-up check ends as SECURE_TRANSPORT_UNAVAILABLE,
        // leaving the phase BLOCKED with this one reason, verification still flagged, and
        // startScan unable to leave BLOCKED.
        assertEquals(listOf("安全连接未建立，请根据弹窗诊断信息处理"), state.blockReasons)
        assertEquals(ServiceFailureKind.SECURE_TRANSPORT_UNAVAILABLE, state.serviceFailure)
        assertTrue(controller.isLicenseVerifying)
        controller.startScan(FlashMode.FLASH)
        assertEquals(FlashPhase.BLOCKED, state.phase)
    }

    @Test
    fun aRerunCheckKeepsTheGateClosedUntilItPasses() {
        behindCheck(FlashState(phase = FlashPhase.HOME, quota = Quota(2, 1)))
        // Rerunning the check closes the gate at once, and canProceed is still false after it
        // settles and navigateBack lands on CATALOG.
        controller.startSecurityCheck()
        assertFalse(controller.canProceed())
        settle()
        controller.navigateBack()
        assertEquals(FlashPhase.CATALOG, state.phase)
        assertFalse(controller.canProceed())
    }

    @Test
    fun scanAndRestoreNeedTheLicenceAndAQuota() {
        // backupId is blank, so RESTORE does nothing from HOME, while FLASH with quota left moves
        // to SCAN.
        behindCheck(FlashState(phase = FlashPhase.HOME, quota = Quota(1, 1), backupId = " "))
        controller.startScan(FlashMode.RESTORE)
        assertEquals(FlashPhase.HOME, state.phase)
        controller.startScan(FlashMode.FLASH)
        assertEquals(FlashPhase.SCAN, state.phase)
        assertEquals(FlashMode.FLASH, state.mode)

        controller.stateFlow.value = FlashState(phase = FlashPhase.CATALOG, quota = Quota(1, 0), selectedFirmware = firmware)
        controller.startRestore()
        assertEquals(FlashPhase.CATALOG, state.phase)
        controller.stateFlow.value = state.copy(quota = Quota(0, 1))
        controller.startRestore()
        assertEquals(FlashPhase.SCAN, state.phase)
        assertEquals(FlashMode.RESTORE, state.mode)
        assertEquals(0L, state.timeline.started[FlowStage.LICENSE_AUTHORIZATION])

        // Quota and backup id both allow a restore here, so the verifying flag alone keeps the
        // phase at HOME.
        controller.isLicenseVerifying = true
        controller.stateFlow.value = state.copy(phase = FlashPhase.HOME, backupId = "backup-1")
        controller.startScan(FlashMode.RESTORE)
        assertEquals(FlashPhase.HOME, state.phase)
    }

    @Test
    fun catalogThatCannotLoadFailsTheFlow() {
        behindCheck(FlashState(phase = FlashPhase.SCAN, quota = Quota(1, 0)))
        // runBlocking waits for the suspending load, and its failure moves the flow to FAILURE
        // with the reconnect message.
        runBlocking { controller.loadCatalog(FlashMode.FLASH) }
        assertEquals(FlashPhase.FAILURE, state.phase)
        assertEquals("固件目录加载失败，请重新连接车辆", state.message)
    }

    @Test
    fun navigateBackLeavesTheDeviceInFlashModeAndDropsItInRestoreMode() {
        val device = PairingTarget("EM0123456789AB", "00:11:22:33:44:55")
        behindCheck(FlashState(phase = FlashPhase.RISK_NOTICE, selectedDevice = device, selectedFirmware = firmware,
            riskConsent = RiskConsent(0x3F, 20000L, true)))
        // In FLASH mode, going back from RISK_NOTICE keeps the device but drops the chosen
        // firmware and resets the consent.
        controller.navigateBack()
        assertEquals(FlashPhase.CATALOG, state.phase)
        assertSame(device, state.selectedDevice)
        assertNull(state.selectedFirmware)
        assertFalse(state.riskConsent.isComplete())

        // The live-data handle is set so the RESTORE case can show that navigateBack clears it
        // together with the device and the catalog.
        controller.liveDataHandle.current = 3L
        controller.stateFlow.value = state.copy(mode = FlashMode.RESTORE, firmwareCatalog = listOf(firmware))
        controller.navigateBack()
        assertEquals(FlashPhase.SCAN, state.phase)
        assertNull(state.selectedDevice)
        assertTrue(state.firmwareCatalog.isEmpty())
        assertNull(controller.liveDataHandle.current)
    }

    @Test
    fun startFlashWarnsThenChecksTheCountThenTheConsent() {
        val app = RuntimeEnvironment.getApplication()
        val notice = FlashState(phase = FlashPhase.RISK_NOTICE, quota = Quota(0, 1), selectedFirmware = firmware)
        behindCheck(notice)
        // Refusals come in a fixed order: notification permission, then notifications switched
        // off, then the flash count, then consent; each step first satisfies the one before.
        controller.startFlash()
        assertEquals("必须允许通知权限，才能创建受保护的固件刷写任务", state.message)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(manager).setNotificationsEnabled(false)
        controller.startFlash()
        assertEquals("系统已关闭本应用通知，请在设置中开启后再开始刷写", state.message)
        shadowOf(manager).setNotificationsEnabled(true)

        controller.startFlash()
        assertEquals(FlashPhase.FAILURE, state.phase)
        assertEquals("当前授权密钥没有可用的刷入次数", state.message)

        // With consent 0x1F, startFlash leaves the state exactly as it was; with 0x3F, it goes on.
        controller.stateFlow.value = notice.copy(quota = Quota(1, 1), riskConsent = RiskConsent(0x1F, 20000L, true))
        controller.startFlash()
        assertEquals(notice.copy(quota = Quota(1, 1), riskConsent = RiskConsent(0x1F, 20000L, true)), state)

        controller.stateFlow.value = state.copy(riskConsent = RiskConsent(0x3F, 20000L, true))
        controller.startFlash()
        // Settling lets the device check run; in this environment it fails after
        // LICENSE_AUTHORIZATION has completed, and the connection is marked FAILED.
        settle()
        assertEquals(FlashPhase.FAILURE, state.phase)
        assertEquals("设备安全校验未通过，请稍后重试", state.message)
        assertTrue(FlowStage.LICENSE_AUTHORIZATION in state.timeline.completed)
        assertEquals(ConnectionStatus.FAILED, state.connectionStatus)
    }

    @Test
    fun failuresAndBlocksAndServiceFailuresShowInState() {
        behindCheck(FlashState(phase = FlashPhase.SCAN, quota = Quota(2, 2), connectionStatus = ConnectionStatus.RECEIVED_VEHICLE_DATA))
        // With recordError false the connection status is unchanged; with true it becomes FAILED,
        // the message is set and finishedAt is stamped.
        controller.setFailure("x", recordError = false)
        assertEquals(ConnectionStatus.RECEIVED_VEHICLE_DATA, state.connectionStatus)
        controller.setFailure("y", recordError = true)
        assertEquals(ConnectionStatus.FAILED, state.connectionStatus)
        assertEquals("y", state.message)
        assertTrue(state.timeline.finishedAt != null)

        // An IllegalStateException is not stored as a service failure, while an
        // UnknownHostException is stored as NETWORK_UNAVAILABLE.
        controller.recordServiceFailure(IllegalStateException("not a service failure"))
        assertNull(state.serviceFailure)
        controller.recordServiceFailure(java.net.UnknownHostException("api.example"))
        assertEquals(ServiceFailureKind.NETWORK_UNAVAILABLE, state.serviceFailure)
        controller.clearServiceFailure()
        assertNull(state.serviceFailure)

        // The list is changed after the call, yet the built state holds only a, so the state does
        // not share the caller's list.
        val reasons = mutableListOf("a")
        val blocked = controller.buildBlockedState(reasons)
        reasons.add("b")
        assertEquals(FlashState(phase = FlashPhase.BLOCKED, blockReasons = listOf("a")), blocked)
    }

    @Test
    fun resetAfterBackgroundWipesOnlyInTheBackground() {
        behindCheck(FlashState(phase = FlashPhase.CATALOG, accessCode = "AB12", quota = Quota(2, 2)))
        // In the foreground the reset returns false and changes nothing; once isInForeground is
        // cleared, it returns true and replaces the whole state with SECURITY_CHECK, a zero quota
        // and verification switched on again.
        assertFalse(runBlocking { controller.resetAfterBackground() })
        assertEquals(FlashPhase.CATALOG, state.phase)
        controller.isInForeground = false
        assertTrue(runBlocking { controller.resetAfterBackground() })
        assertEquals(FlashState(phase = FlashPhase.SECURITY_CHECK, quota = Quota(0, 0)), state)
        assertTrue(controller.isLicenseVerifying)
        assertTrue(controller.wasResetAfterBackground)
    }

    @Test
    fun clearingTheControllerBlanksTheAccessCodeAndStopsWatching() {
        behindCheck(FlashState(phase = FlashPhase.HOME, accessCode = "AB12"))
        val app = RuntimeEnvironment.getApplication()
        // Destroying the activity empties the access code and leaves no broadcast receivers
        // registered.
        activity.destroy()
        assertEquals("", state.accessCode)
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
    }
}
