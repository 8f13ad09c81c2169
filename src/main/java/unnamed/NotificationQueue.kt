package unnamed

import kotlinx.coroutines.channels.Channel

/** The bounded channel a BleConnection's notifications go to. */
class NotificationQueue(capacity: Int) {
    private val channel = Channel<ByteArray>(capacity)

    /** Unit when queued, SendFailed.INSTANCE when the channel is full or closed. */
    fun trySend(data: ByteArray): Any = if (channel.trySend(data).isSuccess) Unit else SendFailed.INSTANCE

    suspend fun receive(): ByteArray = channel.receive()

    /** Wipes what is still queued; a waiting or later receive gets the cause. */
    fun close(cause: Throwable) {
        channel.close(cause)
        while (true) {
            val data = channel.tryReceive().getOrNull() ?: break
            data.fill(0)
        }
    }
}
