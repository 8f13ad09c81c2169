/*
 * Runs one renewal as a strict sequence: challenge, candidate key, encrypted POST, verified
 * response, install, then result. cancel can run from another thread: it cancels bootstrap, whose
 * checkNotCancelled renew calls between steps, and it closes the volatile device client. Once the
 * candidate exists, any failure deletes it, and the client is closed whether renew succeeds or
 * fails.
 */
package unnamed

import android.content.Context
import java.time.Clock
import java.time.Instant
import java.util.UUID

/**
 * Renews the installation's certificate: a fresh attested key is staged for a bootstrap
 * challenge, sent signed by the current identity, and the issued chain installed for it.
 */
class RenewalRequest(
    private val context: Context,
    private val secureTransport: SecureTransportConfig,
    private val installationKeyManager: InstallationKeyManager,
    private val clock: Clock,
) : Cancellable {
    private val bootstrap = EnrollmentClient(context, secureTransport, installationKeyManager, clock, 0)
    @Volatile private var device: DeviceRequest? = null

    fun renew(currentIdentity: RenewalInfo): RequestEnvelope {
        val challenge = bootstrap.fetchBootstrapChallenge(clock.millis())
        // The challenge fetch and prepareRenewal sit before the try, so a failure in either
        // deletes nothing and closes nothing.
        val candidate = installationKeyManager.prepareRenewal(Base64Url.decode(challenge.challengeBase64Url, false))
        try {
            val client = DeviceRequest(context, secureTransport, currentIdentity)
            // The client is published before the first cancellation check, so a cancel from here
            // on can close it.
            device = client
            bootstrap.checkNotCancelled()
            val chainPem = candidate.chain.map { JsonString(CertificateSupport.toPem(it)) }
            val data = JsonSupport.objectOf(arrayOf(KeyValue("challengeId", JsonString(challenge.challengeId)), KeyValue("attestationChainPem", chainPem)))
            val (response, nonce) = client.send("POST", "/v1/installations/renew", client.encrypt(data), null)
            response.use {
                response.validate()
                val verified = ResponseVerifier(secureTransport, VerificationMode(1), clock).verify(response, "/v1/installations/renew", nonce, client.clientKey)
                // The status is tested after verify, so even an error body has its signature and
                // binding checked before parseProtectedError reads it.
                if (response.statusCode != 200) throw EnrollmentClient.parseProtectedError(response.statusCode, verified)
                val root = JsonSupport.parseObject(131072, verified)
                JsonFields.requireKeys(root, EnrollmentClient.ENROLL_RESPONSE_FIELDS)
                val installationId = JsonFields.requireString(root, "installationId")
                // This is only a format check: fromString throws on text that is not a UUID, and
                // its result is dropped.
                UUID.fromString(installationId)
                val chain = ArrayList(JsonFields.requireCertificateChainPem(root).map(CertificateSupport::parsePem))
                val issuedAt = clock.instant()
                // The last cancellation point before the renewed certificate is installed.
                bootstrap.checkNotCancelled()
                installationKeyManager.installRenewedCertificate(candidate, chain, issuedAt)
                return RequestEnvelope(
                    installationId,
                    JsonFields.requireString(root, "certificateSerial"),
                    Instant.parse(JsonFields.requireString(root, "notBefore")),
                    Instant.parse(JsonFields.requireString(root, "expiresAt")),
                    JsonFields.requireString(root, "attestationLevel"),
                    issuedAt,
                )
            }
        } catch (error: Throwable) {
            // Any throwable from the try, including a cancellation or a parse error, passes the
            // candidate to deleteAliasIfAttested and is then rethrown unchanged.
            installationKeyManager.deleteAliasIfAttested(candidate)
            throw error
        } finally {
            device?.close()
        }
    }

    override fun cancel() {
        bootstrap.cancel()
        device?.close()
    }
}
