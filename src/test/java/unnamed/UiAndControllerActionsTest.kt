package unnamed

import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import android.view.KeyEvent
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiAndControllerActionsTest {
    companion object {
        /**
         * Shared by every test in the class and closed once after them.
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
     * Unlike the Java tests, the name argument here is "case" plus the index.
     */
    private fun action(receiver: Any, case: Int) = ActionHandler(1, receiver, receiver.javaClass, "case$case", "", 0, case)

    /**
     * Lazy, so the activity is built only by tests that touch the controller.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().controller }
    /**
     * A getter, so each read sees the controller's current state.
     */
    private val state get() = controller.stateFlow.value

    // Behind the licence check: the tests set the controller's own state.
    private fun behindCheck(state: FlashState) {
        AppStart.settle(controller)
        // While this is true, selection is ignored, as the first select in
        // firmwareSelectionOpensTheRiskNotice shows.
        controller.isLicenseVerifying = false
        controller.stateFlow.value = state
    }

    @Test
    fun trackingOffEndsEachItem() {
        val seen = mutableSetOf<Any?>()
        val node = TrackingNode(CoroutineScope(Dispatchers.Unconfined), FlowCollector<Any?> { seen.add(it) })
        val track = action(node, 0)
        val items = List(9) { TrackedItem() }
        // Turning tracking off emits a cancel for each of the 9 items and an exit for the current
        // one, then empties the set and clears currentItem.
        track.invoke(true)
        items.forEach { node.trackedItems.add(it) }
        node.currentItem = items[0]
        track.invoke(false)
        assertEquals(items.map { Pair(it, "cancel") }.toSet() + Pair(items[0], "exit"), seen)
        assertEquals(0, node.trackedItems.size)
        assertNull(node.currentItem)
    }

    @Test
    fun errorsTapsAndListenersReachTheirReceivers() {
        val errors = ErrorHandler()
        val error = Exception()
        val handle = action(errors, 13)
        // Case 13 stores the error on the handler, and case 17 appends a listener.
        handle.invoke(error)
        assertSame(error, errors.error)
        val holder = ListenerHolder()
        action(holder, 17).invoke(handle)
        assertEquals(listOf(handle), holder.listeners)

        val taps = mutableListOf<Any>()
        val node = TapNode(CoroutineScope(Dispatchers.Unconfined))
        // With no handler local set, a tap does nothing; once one is set, it receives the node and
        // position 7.
        action(node, 16).invoke(PointerPosition(7L))
        node.locals[TapLocals.HANDLER] = object : TapHandler {
            override suspend fun onTap(action: TapAction, position: Long) = taps.addAll(listOf(action.node, position))
        }
        action(node, 16).invoke(PointerPosition(7L))
        assertEquals(listOf(node, 7L), taps)
    }

    @Test
    fun keysCommitOrEditUnlessNotEditable() {
        val layout = TextLayoutWrapper(StaticLayout.Builder.obtain("ab", 0, 2, TextPaint(), 100).build())
        fun type(editable: Boolean, vararg codes: Int, singleLine: Boolean = true): Pair<List<Any?>, EditorValue> {
            lateinit var field: TextInputSession
            // The change callback writes back into field.value, so each key acts on the edits
            // before it. Case 18 returns whether the key was handled.
            field = TextInputSession(EditorValue("ab", TextRanges.of(2, 2)), layout, null, { v: Any? -> field.value = v as EditorValue }, editable, singleLine)
            return Pair(codes.map { action(field, 18).invoke(KeyInput(KeyEvent(KeyEvent.ACTION_DOWN, it))) }, field.value)
        }
        // Starting from "ab" with the cursor at 2: C gives "abc" at 3, left moves to 2, and DEL
        // removes the b, leaving "ac" at 1.
        val (handled, value) = type(true, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DEL)
        assertEquals(listOf(true, true, true), handled)
        assertEquals(Pair("ac", TextRanges.of(1, 1)), Pair(value.text, value.selection))

        // When not editable, C and DEL are refused and the text is unchanged, but left still moves
        // the cursor from 2 to 1.
        val (refused, fixed) = type(false, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf(false, false, true), refused)
        assertEquals(Pair("ab", TextRanges.of(1, 1)), Pair(fixed.text, fixed.selection))

        // Home and End read the lines of the edited text, not those of the text the layout was made for
        assertEquals(TextRanges.of(3, 3), type(true, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_MOVE_HOME, singleLine = false).second.selection)
        // Two DELs leave empty text at 0, and End stays at 0 even though the layout holds "ab".
        assertEquals(TextRanges.of(0, 0), type(true, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_MOVE_END).second.selection)
    }

    @Test
    fun firmwareSelectionOpensTheRiskNotice() {
        val firmware = CatalogItem("fw-1", "2.0.1", 4096L, true)
        val catalog = FlashState(phase = FlashPhase.CATALOG, firmwareCatalog = listOf(firmware), message = "m")
        AppStart.settle(controller)
        controller.stateFlow.value = catalog
        // Case 8 selects; before behindCheck, the selection is ignored and the state is unchanged.
        val select = action(controller, 8)
        select.invoke(firmware)
        assertEquals(catalog, state)

        behindCheck(catalog)
        // An item that is not in the catalog is ignored.
        select.invoke(CatalogItem("fw-2", "2.0.2", 1L, true))
        assertEquals(catalog, state)
        select.invoke(firmware)
        assertEquals(catalog.copy(phase = FlashPhase.RISK_NOTICE, selectedFirmware = firmware, message = null), state)

        val toggle = action(controller, 9)
        // Case 9 toggles a bit by index: 0, 5, 0 leaves only bit 5 set, which is 0x20. Index 6 is
        // rejected.
        listOf(0, 5, 0).forEach { toggle.invoke(it) }
        assertThrows(IllegalArgumentException::class.java) { toggle.invoke(6) }
        assertEquals(0x20, state.riskConsent.acknowledged)

        // read long enough: ticks and time since the notice opened
        val tick = action(controller, 10)
        // Ticks add to the count. After 10000 the flag is still false; only after the looper
        // advances ten seconds do the 0 and 1 ticks give 10001 and true.
        tick.invoke(10000L)
        assertEquals(RiskConsent(0x20, 10000L, false), state.riskConsent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        tick.invoke(0L)
        tick.invoke(1L)
        assertEquals(RiskConsent(0x20, 10001L, true), state.riskConsent)
    }

    @Test
    fun accessCodeInputIsIgnoredWhileBusy() {
        behindCheck(FlashState(phase = FlashPhase.HOME))
        val input = action(controller, 11)
        // Input is trimmed, and while busy it is ignored.
        input.invoke(" AB12 ")
        assertEquals("AB12", state.accessCode)
        controller.stateFlow.value = state.copy(busy = true)
        input.invoke("CD34")
        assertEquals("AB12", state.accessCode)
    }

    @Test
    fun connectingStartsANewGeneration() {
        val target = PairingTarget("EM0123456789AB", "00:11:22:33:44:55")
        behindCheck(FlashState(phase = FlashPhase.SCAN))
        val connect = action(controller, 12)
        // off the main thread the pairing job waits for the main looper
        fun connectTo() = thread { connect.invoke(target) }.join()

        // The first connect gives P_KEY, the target device and generation 1. The second cancels
        // the first job and moves to generation 2.
        connectTo()
        val firstJob = controller.sessionScanJob!!
        assertEquals(listOf(FlashPhase.P_KEY, target, 1L), listOf(state.phase, state.selectedDevice, state.pairingGeneration))
        connectTo()
        assertTrue(firstJob.isCancelled)
        assertEquals(2L, state.pairingGeneration)

        // a stale generation's failure is dropped
        controller.liveDataHandle.current = 1L
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.sessionScanJob!!.isActive)
        assertEquals(FlashPhase.P_KEY, state.phase)

        // In generation 3 the handle no longer mismatches, so the failure lands as FAILURE with
        // connection status FAILED.
        connectTo()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3L, state.pairingGeneration)
        assertEquals(FlashPhase.FAILURE, state.phase)
        assertEquals(ConnectionStatus.FAILED, state.connectionStatus)
    }
}
