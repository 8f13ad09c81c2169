/*
 * Bundles the server URI, two certificate pins, the server's two RSA public keys and a map of
 * named public keys. payloadConfig is the same key object as serverEncryptionPublicKey.
 */
package unnamed

import java.net.URI
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey

class SecureTransportConfig(
    @JvmField val baseUri: URI,
    @JvmField val leafPin: ByteArray,
    @JvmField val backupPin: ByteArray,
    @JvmField val serverEncryptionPublicKey: RSAPublicKey,
    @JvmField val serverCaptchaProofPublicKey: RSAPublicKey,
    @JvmField val signingKeys: Map<String, PublicKey>,
) {
    // Request payloads are encrypted to the server's encryption key.
    @JvmField val payloadConfig: RSAPublicKey = serverEncryptionPublicKey
}
