package unnamed

object SessionCleanup {
    // Nothing is wiped when the state holds no session.
    suspend fun execute(session: Boolean, clear: suspend () -> Unit) {
        if (session) clear()
    }
}
