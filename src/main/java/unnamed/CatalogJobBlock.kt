package unnamed

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// The job a firmware selection launches: the risk notice opens for the selected entry and its
// reading time starts.
class CatalogJobBlock(private val controller: FlashController, private val item: CatalogItem) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!controller.canProceed()) return
        controller.startWallClockMs = SystemClock.elapsedRealtime()
        controller.stateFlow.update {
            if (it.phase == FlashPhase.CATALOG && it.selectedFirmware == item) it.copy(phase = FlashPhase.RISK_NOTICE) else it
        }
    }
}
