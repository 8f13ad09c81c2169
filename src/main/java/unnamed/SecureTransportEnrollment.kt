/*
 * Builds a secure transport configuration from an embedded base URI, pins and RSA public keys,
 * makes sure the installation has an active identity, then opens an access session and publishes
 * it on the session manager. openSecureSession wraps a one-shot SecureTransportEnrollment whose
 * run does every step in order: configuration, identity enrollment or renewal, client
 * construction, a locked reservation of owner.pending, session creation and BLE profile fetch,
 * then a locked commit into the owner's fields. The owner's lock, currentId, pending and session
 * fields are shared state. The reservation comes before the client's network calls, and the commit
 * rechecks that the session id and pending client are unchanged. The passphrase array is zeroed
 * when run ends, whether it succeeds or fails.
 */
package unnamed

import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The caller's passphrase array is overwritten with zero chars before this returns or throws, so
 * its contents cannot be reused afterwards.
 */
suspend fun openSecureSession(owner: SessionManager, sessionId: Long, passphrase: CharArray): SessionCredentials =
    SecureTransportEnrollment(owner, sessionId, passphrase).run()

/**
 * Holds the arguments for one attempt; run clears the passphrase, so each instance serves a single
 * run.
 */
private class SecureTransportEnrollment(
    private val owner: SessionManager,
    private val sessionId: Long,
    private val passphrase: CharArray,
) {
    suspend fun run(): SessionCredentials {
        // All configuration steps share one try, so any failure reaches the caller as
        // SecureConfigException; an existing SecureConfigException is rethrown as is rather than
        // wrapped a second time.
        val secureTransport: SecureTransportConfig = try {
            val baseUri = URI("https://api.example/v1")
            val leafPin = ConfigChecks.decodePin(
                "sha256/JFAT+PyKLdYv6u3tlZybbDkZcPK2WOReRBXFxNRcNN0=",
                "current"
            )
            val backupPin = ConfigChecks.decodePin(
                "sha256/sMc2rlBB0hcpc+32mVM5DnbAXT1R6cqz/9cuj/uSQ9A=",
                "backup"
            )
            // Each kid and PEM string goes through checkValue with a label naming the item; the
            // kid strings are only checked here, while the release kids are also stored with their
            // keys.
            ConfigChecks.checkValue(
                "request-2026-07",
                "server JWE kid"
            )
            val serverEncryptionPem =
                "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAyBaPDzfLBzMcnbB6smKU\nGwx1FuJkpMHFI+WEGaWSoX+2tch2UP53yklzhAjejZHm0HvTW+B0JJsenXnN4Bi5\nkbuVC6pQ7CknhC1qYlI0Dq2ecjjeCGfwS1riKiki9s9iBQevZcsEa9ddYPAyVbId\nNd/968v0Y9Z4BBgCdv3FpfLFYRBjb2F1gBPqp9gX2ffAn9l1C3+VSZrcFphiudfb\nwVS49vWEakgj5ZbNTwRCOsE8/FyTkurnIV/M2OEngwyGeFM+4RJYcJ/dVkHvcOpd\nCtY1Umnxvse6+7Yt8cXoAW3iArrY6pq1LfLoRcQ/vQdLMfdhYQ4O2xwrF83R5Z2S\nyaybs571DHZAR+cjqW7EX4FXSuNZRJQs5x9F7f4U+8ZiWsVBlW6eaTuRQ29jb8Qm\n1A3lLl2/AtlqkQ6ZhFwMaGaFKfUO5te/dJJTlbWE9/I6R4EiiTM27n3bI+47dUQB\nFcU5DpeU78dIlOWWxybo07X/6/XNdctILnG2SRqAHNslAgMBAAE=\n-----END PUBLIC KEY-----"
            ConfigChecks.checkValue(
                serverEncryptionPem,
                "server JWE public key"
            )
            val serverEncryptionPublicKey = KeyParser.parseRsaPublicKey(serverEncryptionPem)
            ConfigChecks.checkValue(
                "response-2026-07",
                "server JWS kid"
            )
            val serverSignaturePem =
                "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzBkAkW+ySHjx6R6ol5cK\ngr3Is1Y/Iql89UuCMhd/jhN7sXHRq8p5aHoaBJU82SmnSmlZjI7qV9Xb0HXfn9YF\nlUXEQ5rSV0WByhHpxAV9IqCUIgQSLVtLH3Wk1HWyK2F7M99jS7ZhU1OP5g0j97Ej\n3ZOyv6HBZHTopthgOV3E5JACbob8dTuAQlWtesTnXUheWjiEQ8yfJmr2d7BIPUfB\nZa8C8CPwKUH3bDyaXDQqtKb8Kcng12kVZVFfh84PTeyAxPjdiPNZoq/smGZORg40\nr6I1lFT/OyCreylMQIo3noezyYQlomkSko+v5L3A0G5na7IRYEsd6Z9h2EGfPFr8\n6Y/Eol2qFdxKaNflq7VsRPVUtx7TcX9hgG4rJDcbLNmEX+ETRItk+YjFNMw4EKKx\nAaxpyRbNZD2GjYrdv3729PwkEAN5fK7xaZLmybBVQNPcX7S++TF/FgypNKx+aoNN\nNN+PX8X5Gt6TMUsRpDpLBKhiqce1i2/Ks/bTRy3SU32/AgMBAAE=\n-----END PUBLIC KEY-----"
            ConfigChecks.checkValue(
                serverSignaturePem,
                "server JWS public key"
            )
            val serverCaptchaProofPublicKey = KeyParser.parseRsaPublicKey(serverSignaturePem)
            val currentReleaseKeyId = "release-2026-07"
            ConfigChecks.checkValue(
                currentReleaseKeyId,
                "current release signing kid"
            )
            val currentReleasePem =
                "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA1wvIW1jKEMhrYfr5Xmkk\n89nNWQ1N30IxxL/svfaNRvO+wS9F2DNoKRDKhpGChz8qfBM/D0taVxRem/HMPYK6\nKkgwODZuukuo3oMOD3LxTynS97VYKEemNCpeCDFcyXDRRgk8zYYJf4+ziDljyyp6\nQwqiSAtKnJNIS5NDx+h5NV5jwYvxBzZw7ftGLz5p8NQEt4Y3X6P50KC3ZO/yCkcX\nXHuVzQ1QqRPTJuU4YNyuaIw57MJSsx6dABqH9twaZVtn5kKYCdNJ9ZScOi7IXLHn\nvJ8bZmRJNyCqLxNFTOrs+oPo+IvyG9p9I60+95f1BeEpk0Dv8rFs8JzyaC/15QWO\nnGW9j05s1BEOpWemoADADYcTrgH0xnxNFfaO49tf8UXVE1ZG6Hprfwgaxn7qLzLL\nCj0/xkfhP6egsHGydX9708C+fzZxsFjEhYc/TbJ0J5lWHTT7wB+csfHiM4jxJbkJ\ndAEh0N1p2Axfbm9xjyFz8Nn5I8jLgADm8M1SOsp9/gz7AgMBAAE=\n-----END PUBLIC KEY-----"
            ConfigChecks.checkValue(
                currentReleasePem,
                "current release signing public key"
            )
            // SigningKeyEntry pairs each release kid with its parsed key; both entries become the
            // signingKeys map via MapBuilder.ofEntries.
            val currentReleaseKey = SigningKeyEntry(
                currentReleaseKeyId,
                KeyParser.parseRsaPublicKey(currentReleasePem),
            )
            val backupReleaseKeyId = "release-2027-01"
            ConfigChecks.checkValue(
                backupReleaseKeyId,
                "backup release signing kid"
            )
            val backupReleasePem =
                "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsPaVWHJ5lNnSCqy2P+5X\njsiq6a6txZHla/wvm9Fn+KH3T5/7Y/nOigyLXw9cEB+329ckjYibZxjGBGeaceL8\na9XejU8KoEU/gRf9z5kEYNqkxMZ51tcLOVLr0erUYQhMeG9yqTfJniSzMvGJI9UJ\naZpafQxYsFq14xNqp6Km1Z6NTKuLx3HDu8ccuB24IS8sdi6MtdPkesUkxAv5yQzU\nSZalcoHs2Anv8SRkwxdV7f5kuv/la/tAx/iaklCJm4WN0pnwF5aZtevkO0zG772b\njrFFV+MJIcuK8HSDFhUkMqwqO1Ee7/XXR22lkIjqvNoad96jQ/6X4TEVpqM5DCWW\nMZkQvfkVhXZ4kc2Qf3FTUsKccpECPUzAFihaTP465IR/8q/z7Rrh0ARwmHxjCnoy\n7CYvj38c+PEclgQjwundEBCKH7/VWEQ88o9MFtmKS4Tv2/mTz2Lm7vhAJm/Wu/Ak\n2IN5DDsSuADh4YACLLYzoIoqsHdxI4QNgWTG1YrcM1U9AgMBAAE=\n-----END PUBLIC KEY-----"
            ConfigChecks.checkValue(
                backupReleasePem,
                "backup release signing public key"
            )
            val backupReleaseKey = SigningKeyEntry(
                backupReleaseKeyId,
                KeyParser.parseRsaPublicKey(backupReleasePem),
            )
            val config = SecureTransportConfig(
                baseUri = baseUri,
                leafPin = leafPin,
                backupPin = backupPin,
                serverEncryptionPublicKey = serverEncryptionPublicKey,
                serverCaptchaProofPublicKey = serverCaptchaProofPublicKey,
                signingKeys = MapBuilder.ofEntries(currentReleaseKey, backupReleaseKey),
            )
            // validate runs on the fully assembled config, so any check spanning several fields
            // fails here, before any client is built from it.
            ConfigChecks.validate(config)
            config
        } catch (error: SecureConfigException) {
            throw error
        } catch (error: Throwable) {
            throw SecureConfigException("Secure transport configuration is invalid", error)
        }
        val installationKeyManager = InstallationKeyManager(owner.context)
        // issuedAt defaults to the owner's clock time and changes only when enrollment or renewal
        // runs; it is the instant later passed to getActiveIdentity.
        var issuedAt = owner.clock.instant()
        // Missing enrolls; Active keeps the stored identity; RenewalBlocked renews it;
        // RenewalFailed and Corrupt reset the store and enroll again; Incomplete throws
        // IllegalStateException through error.
        when (installationKeyManager.getIdentityState(owner.clock.instant())) {
            InstallationKeyManager.IdentityState.Missing -> {
                val enrollmentClient = EnrollmentClient(
                    owner.context,
                    secureTransport,
                    installationKeyManager,
                    null, 8,
                )
                // runForSession receives this attempt's session id and client, and the issuedAt of
                // its result replaces the default.
                issuedAt = owner.runForSession(sessionId, enrollmentClient, enrollmentClient::enroll).issuedAt
            }
            InstallationKeyManager.IdentityState.Active -> Unit
            InstallationKeyManager.IdentityState.RenewalBlocked -> {
                val identity = installationKeyManager.getActiveIdentity(Instant.now())
                val renewalClient = RenewalRequest(
                    context = owner.context,
                    secureTransport = secureTransport,
                    installationKeyManager = installationKeyManager,
                    clock = owner.clock,
                )
                issuedAt = owner.runForSession(sessionId, renewalClient) {
                    renewalClient.renew(currentIdentity = identity)
                }.issuedAt
            }
            InstallationKeyManager.IdentityState.RenewalFailed,
            InstallationKeyManager.IdentityState.Corrupt -> {
                // reset runs first so that enrollment starts from a cleared store rather than the
                // failed or corrupt one.
                installationKeyManager.reset()
                val enrollmentClient = EnrollmentClient(
                    owner.context,
                    secureTransport,
                    installationKeyManager,
                    null, 8,
                )
                issuedAt = owner.runForSession(sessionId, enrollmentClient, enrollmentClient::enroll).issuedAt
            }
            InstallationKeyManager.IdentityState.Incomplete ->
                error("Installed client certificate state is invalid")
        }
        // The identity is read after the state handling, so it reflects any identity just enrolled
        // or renewed.
        val identity = installationKeyManager.getActiveIdentity(issuedAt)
        // One DeviceRequest serves as both the payload and the request side of
        // FirmwareServiceClient, and the payload limit comes from the identity.
        val signedDeviceClient = DeviceRequest(
            context = owner.context,
            secureTransport = secureTransport,
            identity = identity,
        )
        val client = FirmwareServiceClient(
            payload = signedDeviceClient,
            request = signedDeviceClient,
            payloadLimit = identity.payloadLimit,
            secureTransport = secureTransport,
            clock = owner.clock,
        )
        // handle holds the open access session so that it can be closed if this attempt fails
        // before committing.
        var handle: SessionHandle? = null
        // Set once the session manager owns the client; until then failures close it here.
        var committed = false
        return try {
            // The reservation succeeds only while the owner still targets this sessionId and has
            // neither a session nor a pending client; otherwise the attempt ends with
            // CancellationException before createAccessSession runs.
            val accepted = synchronized(owner.lock) {
                if (
                    owner.currentId == sessionId &&
                    owner.session == null &&
                    owner.pending == null
                ) {
                    owner.pending = client
                    true
                } else {
                    false
                }
            }
            if (!accepted) throw CancellationException("Security session changed")
            handle = client.createAccessSession(accessCode = passphrase)
            // Failures while fetching the profile become BleAuthorizationException, but
            // CancellationException passes through unchanged so that cancellation is not reported
            // as an authorization error.
            val bleProfile = try {
                client.fetchBleProfile()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                throw BleAuthorizationException("BLE resource authorization failed", error)
            }
            // handle is non-null here because createAccessSession has just returned and assigned
            // it.
            val committedHandle = handle!!
            val committedIdentity = committedHandle.identity
            val committedToken = committedHandle.accessToken
            val credentials = SessionCredentials(
                identity = committedIdentity,
                accessToken = committedToken,
            )
            // The commit rechecks under the lock: for example, if currentId changed from 5 to 6
            // during the profile fetch, or pending no longer points to this client, it returns
            // false, a CancellationException follows and the finally block closes the handle and
            // client.
            committed = synchronized(owner.lock) {
                if (
                    owner.currentId != sessionId ||
                    owner.pending !== client
                ) return@synchronized false
                // The pending slot is cleared and every session field is set within one lock hold,
                // so a holder of the lock never sees a partially committed session.
                owner.pending = null
                owner.session = client
                owner.handle = committedHandle
                owner.certificate = bleProfile
                owner.identity = committedIdentity
                owner.token = committedToken
                true
            }
            if (!committed) throw CancellationException("Security session changed")
            // After the commit the owner holds the handle, so it is dropped from this attempt's
            // cleanup.
            handle = null
            credentials
        } finally {
            // Cleanup order: wipe the passphrase, release the reservation only if it is still this
            // client (checked with ===, so another attempt's pending client is left alone), then
            // close resources outside the lock when nothing was committed.
            passphrase.fill('\u0000')
            synchronized(owner.lock) {
                if (owner.pending === client) {
                    owner.pending = null
                }
            }
            if (!committed) {
                // If the failure came before createAccessSession returned, handle is still null
                // and only the client is closed.
                handle?.close()
                client.close()
            }
        }
    }
}
