/*
 * Converts X.509 certificates to and from PEM and reports whether the user's storage is unlocked.
 */
package unnamed;

import android.content.Context;
import android.os.UserManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class CertificateSupport {
    public static X509Certificate parsePem(String pem) throws CertificateException {
        // Text without the BEGIN marker fails before the factory runs; the factory then parses
        // only the first certificate.
        if (!pem.startsWith("-----BEGIN CERTIFICATE-----")) {
            throw new IllegalArgumentException("Certificate PEM is invalid");
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    public static String toPem(X509Certificate certificate) throws CertificateEncodingException {
        // The MIME encoder breaks base64 into 64-character lines with bare newlines, and the
        // output ends with a newline after the END marker.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    // Keystore entries may be written only while the user's credential storage is unlocked.
    public static boolean securityStateOf(Context context) {
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }
}
