package unnamed

import kotlinx.coroutines.channels.SendChannel

class kk(@JvmField val channel: SendChannel<Any?>) {
    fun g(value: Any?) {
        channel.trySend(value)
    }
}
