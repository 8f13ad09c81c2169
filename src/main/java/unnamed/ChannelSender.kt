/*
 * Offers values to a send channel without suspending; each offer's result is ignored.
 */
package unnamed

import kotlinx.coroutines.channels.SendChannel

class ChannelSender(@JvmField val channel: SendChannel<Any?>) {
    fun trySend(value: Any?) {
        channel.trySend(value)
    }
}
