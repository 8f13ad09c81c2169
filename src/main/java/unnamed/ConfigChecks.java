/*
 * Validates secure transport settings: a pin must be "sha256/" followed by standard base64 of 32
 * bytes, the backup pin must differ from the leaf pin, and the two server keys must differ.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.Base64;

public final class ConfigChecks {
    // A pin is "sha256/" and the base64 of a 32-byte SHA-256 of the server key.
    public static byte[] decodePin(String pin, String label) {
        checkValue(pin, label + " pin");
        if (!pin.startsWith("sha256/")) {
            throw new SecureConfigException("The " + label + " pin is not a SHA-256 pin", null);
        }
        // Standard, not URL-safe, base64; bad characters throw IllegalArgumentException rather
        // than SecureConfigException.
        byte[] digest = Base64.getDecoder().decode(pin.substring(7));
        if (digest.length != 32) {
            throw new SecureConfigException("The " + label + " pin is invalid", null);
        }
        return digest;
    }

    public static void checkValue(String value, String label) {
        // Whitespace-only values count as missing.
        if (value == null || value.isBlank()) {
            throw new SecureConfigException("The " + label + " is missing", null);
        }
    }

    public static void validate(SecureTransportConfig config) {
        // Byte-for-byte comparison of the decoded digests; equal pins are rejected.
        if (MessageDigest.isEqual(config.leafPin, config.backupPin)) {
            throw new SecureConfigException("The backup pin must differ from the current pin", null);
        }
        if (config.serverEncryptionPublicKey.equals(config.serverCaptchaProofPublicKey)) {
            throw new SecureConfigException("The server encryption and signature keys must differ", null);
        }
    }
}
