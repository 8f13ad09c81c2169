/*
 * Gives one enrolled identity an HTTP client, plus the signing and encryption steps its requests
 * need. The key manager gives the TLS layer the identity's chain and private key under one fixed
 * alias, so every handshake presents the same client certificate. send draws a fresh nonce and
 * timestamp and signs them together with the method, path and body. It attaches them as headers
 * and returns the nonce with the response, so the caller can check that the answer is bound to it.
 * Once closed is set, the guard Runnable handed to the client throws.
 */
package unnamed

import android.content.Context
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.X509KeyManager

/**
 * Requests made as the enrolled installation: mutual TLS with its certificate, bodies encrypted to
 * the server and signed with its key like the enroll request.
 */
class DeviceRequest(
    context: Context,
    private val secureTransport: SecureTransportConfig,
    val identity: RenewalInfo,
) : AutoCloseable {
    private val random = SecureRandom()
    /**
     * Volatile so that the guard Runnable sees a close() made on any other thread.
     */
    @Volatile private var closed = false
    /**
     * Client alias queries always answer "identity" whatever the arguments, so the chain and key
     * always come from identity; server alias queries answer null.
     */
    private val keyManager = object : X509KeyManager {
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("identity")
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = "identity"
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getCertificateChain(alias: String?): Array<X509Certificate> = identity.chain.toTypedArray()
        override fun getPrivateKey(alias: String?): PrivateKey = identity.privateKey
    }
    private val httpClient = SecureHttpClient(
        secureTransport,
        TransportFactory.create(secureTransport, arrayOf<KeyManager>(keyManager)),
        Runnable { check(!closed) { "Device client is closed" } },
        216,
    )
    /**
     * Built from the public key of the chain's first certificate; first() throws if the chain is
     * empty.
     */
    val clientKey = ClientKeyReference(identity.chain.first().publicKey)

    fun encrypt(data: JsonObject): ByteArray =
        EnrollmentRequestEncoder.buildPayload(data, secureTransport.payloadConfig, random).toByteArray(Charsets.US_ASCII)

    // Sends a signed request and returns the response with the nonce it must be bound to.
    fun send(method: String, path: String, body: ByteArray, accessToken: CharArray?): Pair<HttpResponse, String> {
        // 16 random bytes, base64url-encoded, give each request its own nonce.
        val raw = ByteArray(16).also(random::nextBytes)
        val nonce = Base64Url.encodeToString(raw)
        val timestampMs = System.currentTimeMillis()
        val signingInput = SigningInput.build(method, path, timestampMs, nonce, body)
        val algorithm = SigningAlgorithm.PS256
        val headers = mutableMapOf(
            "X-EMF-Timestamp" to timestampMs.toString(),
            "X-EMF-Nonce" to nonce,
            "X-EMF-JWS" to JwsSigner.sign(signingInput, identity.privateKey, algorithm.jwsName, algorithm, random),
        )
        // The bearer header is added only when a token is given; createAccessSession passes null,
        // because no session exists yet.
        if (accessToken != null) headers["Authorization"] = "Bearer " + String(accessToken)
        // A GET sends no body, but the signature still covers body, so a GET caller passes an
        // empty array, as callWithSession does when it has no body.
        val response = httpClient.exchange(
            method, path, "application/jose", if (method == "GET") null else body, headers, true,
            "application/jose", ClientFunction(14, httpClient),
        ) as HttpResponse
        return response to nonce
    }

    /**
     * closed is set before shutdown, so the guard already fails while the shutdown runs.
     */
    override fun close() {
        closed = true
        httpClient.shutdown()
    }
}
