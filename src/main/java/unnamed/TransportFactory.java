/*
 * Builds an SSLSocketFactory for TLS whose only trust manager judges a server by a public-key pin.
 * The handshake calls checkServerTrusted, and any CertificateException thrown there ends the
 * connection. Failure to set up TLS surfaces as an unchecked IllegalStateException.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TransportFactory {
    /**
     * TLS that trusts a server only when the SHA-256 of its leaf's public key equals the config's
     * leaf or backup pin. keyManagers, when given, present the client certificate.
     */
    public static SSLSocketFactory create(final SecureTransportConfig settings, KeyManager[] keyManagers) {
        X509TrustManager pinning = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The factory acts only as a client, so any request to judge a client certificate
                // is refused.
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Server certificate is missing");
                }
                byte[] pin;
                try {
                    // Only chain[0] is inspected. The pin is the SHA-256 of its encoded public
                    // key, and a missing digest algorithm becomes a CertificateException.
                    pin = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                // A match with either pin passes; isEqual compares the whole contents.
                if (!MessageDigest.isEqual(pin, settings.leafPin) && !MessageDigest.isEqual(pin, settings.backupPin)) {
                    throw new CertificateException("Server certificate pin mismatch");
                }
                // Dates are checked after the pin, so an expired or not-yet-valid leaf fails with
                // a CertificateException subclass.
                chain[0].checkValidity();
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null keyManagers sends no client certificate. The null random source lets the
            // provider use its default.
            context.init(keyManagers, new TrustManager[]{pinning}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS is unavailable", e);
        }
    }
}
