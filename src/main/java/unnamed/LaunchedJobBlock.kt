/*
 * Runs one of two jobs, chosen by the constructor used. With a tap handler, it only forwards the
 * action and position to onTap. Otherwise it connects the repository to the pairing target and
 * writes each reported status, and the final outcome, into the controller's state flow. Every
 * state change first checks that this job's generation is still the current one, so a pairing that
 * was replaced or dropped leaves the state alone.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// A job ActionHandler launches: the pairing connection of case 12, or the tap handler of case 16.
class LaunchedJobBlock private constructor(
    private val controller: FlashController?,
    private val target: PairingTarget?,
    private val generation: Long,
    private val handler: TapHandler?,
    private val action: TapAction?,
    private val position: Long
) : suspend (CoroutineScope) -> Unit {
    constructor(controller: FlashController, target: PairingTarget, generation: Long, completion: Continuation<*>?, label: Int) :
        this(controller, target, generation, null, null, 0L)

    constructor(node: TapNode, position: Long, handler: TapHandler, action: TapAction, completion: Continuation<*>?) :
        this(null, null, 0L, handler, action, position)

    override suspend fun invoke(scope: CoroutineScope) {
        if (handler != null) {
            // action!! holds because the tap constructor always sets handler and action together.
            handler.onTap(action!!, position)
            return
        }
        val controller = controller!!
        // Only the newest pairing generation may change the state.
        val current = { controller.liveDataHandle.current == generation }
        try {
            // A FAILED status clears isConnected while still recording the status; isConnected
            // becomes true only once connect returns.
            controller.repository.connect(target!!) { status ->
                if (current()) controller.stateFlow.update { it.copy(connectionStatus = status as ConnectionStatus, isConnected = it.isConnected && status != ConnectionStatus.FAILED) }
            }
            if (current()) controller.stateFlow.update { it.copy(isConnected = true) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being reported as
            // a service failure.
            throw e
        } catch (e: Throwable) {
            // Failures from a stale generation are dropped without being recorded.
            if (current()) {
                controller.recordServiceFailure(e)
                controller.setFailure(FlashController.describeError(e), recordError = true)
            }
        }
    }
}
