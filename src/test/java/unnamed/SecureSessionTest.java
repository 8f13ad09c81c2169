/*
 * Opens a session against LicenceServerStandIn, whose certificate fails SessionManager's pin
 * check. The handshake fails with an SSLHandshakeException whose cause chain holds a
 * CertificateException. The test then checks that the access code was zeroed, that no pending or
 * open session remains, and that no installation identity was created.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.security.cert.CertificateException;
import java.time.Clock;
import javax.net.ssl.SSLHandshakeException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
    @Test
    public void sessionIsRefusedByThePinAndThePassphraseZeroed() throws Exception {
        AndroidKeyStoreStandIn.install();
        final SessionManager manager = new SessionManager(RuntimeEnvironment.getApplication(), Clock.systemUTC());
        final char[] code = "ABCD-1234".toCharArray();
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            final Throwable error = assertThrows(SSLHandshakeException.class,
                    () -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> manager.open(code, (Continuation) c)));
            Throwable cause = error;
            // Walks the cause chain to the CertificateException; if none is present, getCause
            // eventually returns null and the loop fails the test.
            while (!(cause instanceof CertificateException)) {
                cause = cause.getCause();
            }
            assertEquals("Server certificate pin mismatch", cause.getMessage());
        }
        // All 9 characters of the access code are cleared even though open failed.
        assertArrayEquals(new char[9], code);
        assertNull(manager.getPending());
        assertNull(manager.getSession());
        // A fresh manager still sees no identity after the failed open.
        assertEquals(InstallationKeyManager.IdentityState.Missing,
                new InstallationKeyManager(RuntimeEnvironment.getApplication()).getIdentityState(Clock.systemUTC().instant()));
    }
}
