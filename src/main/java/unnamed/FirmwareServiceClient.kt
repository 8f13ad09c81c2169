/*
 * Holds two DeviceRequest objects: payload only encrypts bodies, while request sends them and
 * supplies the identity and client key used in verification. createAccessSession must run first.
 * Its token is kept under sessionLock, and each callWithSession takes its own copy, so close can
 * wipe the stored token while a call is in flight. Every call checks the size limit and verifies
 * the signed response against the nonce of its own send. A status other than 200 becomes the error
 * parsed from the verified body.
 */
package unnamed

import java.time.Clock

/**
 * The backend's firmware services for one access session: the session is opened with the access
 * code, and its token authorizes the calls after it.
 */
class FirmwareServiceClient(
    private val payload: DeviceRequest,
    private val request: DeviceRequest,
    private val payloadLimit: Int,
    private val secureTransport: SecureTransportConfig,
    private val clock: Clock,
) : AutoCloseable {
    @JvmField val sessionLock = Any()
    /**
     * Null before the first session and after close; opening a new session wipes the old token
     * before replacing it.
     */
    @JvmField var accessSession: CharArray? = null

    fun createAccessSession(accessCode: CharArray): SessionHandle {
        val code = JsonSupport.objectOf(arrayOf(KeyValue("accessCode", JsonString(String(accessCode)))))
        val root = call("POST", "/v1/access/session", payload.encrypt(code), null)
        JsonFields.requireKeys(root, setOf("accessToken"))
        val token = JsonFields.requireString(root, "accessToken").toCharArray()
        synchronized(sessionLock) {
            accessSession?.fill('\u0000')
            accessSession = token
        }
        // The handle receives the stored array itself, the same one that close wipes.
        return SessionHandle(request.identity, token, this)
    }

    fun fetchBleProfile(): JsonObject = callWithSession("GET", "/v1/ble/profile", null)

    private fun call(method: String, path: String, body: ByteArray, token: CharArray?): JsonObject {
        // The limit applies to the bytes sent, which for JSON bodies is the encrypted JWE form.
        if (body.size > payloadLimit) throw IllegalArgumentException("Request payload is too large")
        val (response, nonce) = request.send(method, path, body, token)
        response.use {
            response.validate()
            // The nonce from this send is passed in, so the verified response must be bound to it.
            val verified = ResponseVerifier(secureTransport, VerificationMode(1), clock).verify(response, path, nonce, request.clientKey)
            try {
                if (response.statusCode != 200) throw EnrollmentClient.parseProtectedError(response.statusCode, verified)
                // Parsed with a limit of 131072; verified is zeroed afterwards on both the success
                // path and the error path.
                return JsonSupport.parseObject(131072, verified)
            } finally {
                verified.fill(0)
            }
        }
    }

    override fun close() {
        synchronized(sessionLock) {
            accessSession?.fill('\u0000')
            accessSession = null
        }
        request.close()
        payload.close()
    }

    // A call under the access session's token; the body, when there is one, is encrypted like the code.
    fun callWithSession(method: String, path: String, body: JsonObject?): JsonObject {
        // error() throws IllegalStateException when no session is open.
        val token = synchronized(sessionLock) { accessSession?.copyOf() } ?: error("Access session is closed")
        try {
            return call(method, path, if (body == null) ByteArray(0) else payload.encrypt(body), token)
        } finally {
            token.fill('\u0000')
        }
    }
}
