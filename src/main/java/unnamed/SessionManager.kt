package unnamed

import android.content.Context
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Owns the one secure session: open() enrolls or renews the installation as needed and opens an
 * access session for the access code; close() ends it and anything still under way.
 */
class SessionManager(val context: Context, val clock: Clock = Clock.systemUTC()) {
    val lock = Any()
    var currentId = 0L
    var session: FirmwareServiceClient? = null
    var pending: FirmwareServiceClient? = null
    var handle: SessionHandle? = null
    var certificate: JsonObject? = null
    var identity: RenewalInfo? = null
    var token: CharArray? = null
    private var running: Cancellable? = null

    suspend fun open(accessCode: CharArray): SessionCredentials {
        close()
        val sessionId = synchronized(lock) { currentId }
        return openSecureSession(this, sessionId, accessCode)
    }

    // Runs one blocking client call off the caller's thread; the client is cancelled when it ends,
    // so a cancelled caller or a closed session stops it.
    suspend fun <T> runForSession(sessionId: Long, client: Cancellable, block: () -> T): T = coroutineScope {
        synchronized(lock) {
            if (currentId != sessionId) throw CancellationException("Security session changed")
            running = client
        }
        try {
            async(Dispatchers.IO) { block() }.await()
        } finally {
            synchronized(lock) { if (running === client) running = null }
            client.cancel()
        }
    }

    fun close() {
        val ended = synchronized(lock) {
            currentId++
            val ended = Triple(running, handle, session)
            running = null
            handle = null
            session = null
            certificate = null
            identity = null
            token = null
            ended
        }
        ended.first?.cancel()
        ended.second?.close()
        ended.third?.close()
    }
}
