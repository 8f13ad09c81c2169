/*
 * Runs EnrollmentClient against a local HTTPS server started for each test from a PKCS12 resource,
 * pinned by the SHA-256 of that server's public key, with fresh RSA pairs for request encryption
 * and response signing. The single handler answers the enroll path with the result of issue and
 * answers any other path with whatever challengeBody holds. issue opens the client's encrypted
 * request, checks its PSS signature against the attested key, and signs a two-certificate chain
 * for that key. Setting arrived instead makes the handler hold every request until gate opens; the
 * cancel test uses this, and stop opens gate before stopping the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Behind the licence check: the test's own HTTPS server, keys and pins.
@RunWith(RobolectricTestRunner.class)
public class EnrollmentClientTest {
    /**
     * Used as challengeId in every challenge and as installationId in issued responses, so the
     * round trip can compare it.
     */
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    final Application app = RuntimeEnvironment.getApplication();
    HttpsServer server;
    KeyPair encryption;
    KeyPair signing;
    SecureTransportConfig config;
    /**
     * Set by test threads and read on the server's handler threads, hence volatile.
     */
    volatile String challengeBody;
    volatile int requests;
    volatile CountDownLatch arrived;
    /**
     * Opened only by stop, so a held request waits until teardown or for at most five seconds.
     */
    final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        char[] password = "testpass".toCharArray();
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(getClass().getResourceAsStream("/test-server.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(tls, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back below to build the base URI.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        encryption = rsa();
        signing = rsa();
        // The pin is the SHA-256 of the certificate's encoded public key, not of the whole
        // certificate.
        byte[] pin = MessageDigest.getInstance("SHA-256").digest(tls.getCertificate("test").getPublicKey().getEncoded());
        // The map ties the key id test, which issue puts in its response header as kid, to the
        // signing public key.
        config = new SecureTransportConfig(URI.create("https://localhost:" + server.getAddress().getPort() + "/v1"), pin, new byte[32],
                (RSAPublicKey) encryption.getPublic(), (RSAPublicKey) signing.getPublic(), Map.of("test", signing.getPublic()));
    }

    @After
    public void stop() {
        // gate is opened first, so a handler still holding a request is released before stop(0)
        // closes the server.
        gate.countDown();
        server.stop(0);
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Times are ISO instants built from epoch milliseconds, serverTimeMs stays a JSON number, and
     * size sets the decoded length of the challenge bytes.
     */
    static String challenge(long issuedAt, long expiresAt, long serverTime, int size) {
        return "{\"challengeId\":\"" + ID + "\",\"challengeBase64Url\":\"" + Base64Url.encodeToString(new byte[size]) + "\",\"issuedAt\":\""
                + Instant.ofEpochMilli(issuedAt) + "\",\"expiresAt\":\"" + Instant.ofEpochMilli(expiresAt) + "\",\"serverTimeMs\":" + serverTime + "}";
    }

    void handle(HttpExchange exchange) {
        // Counted before anything else, so a request that is held or fails later still shows in
        // requests.
        requests++;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (arrived != null) {
                // Held, unanswered, until the client has cancelled.
                arrived.countDown();
                gate.await(5, TimeUnit.SECONDS);
            } else {
                boolean enroll = path.equals("/v1/installations/enroll");
                // The challenge fetch, like any other non-enroll path, gets challengeBody as JSON
                // with status 200; enroll gets the signed result as application/jose with status
                // 201.
                byte[] body = (enroll ? issue(exchange, path, request) : challengeBody).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().add("Content-Type", enroll ? "application/jose" : "application/json");
                exchange.sendResponseHeaders(enroll ? 201 : 200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        exchange.close();
    }

    // Opens the encrypted request, checks its signature, and answers with a signed, issued chain.
    String issue(HttpExchange exchange, String path, byte[] request) throws Exception {
        // The compact JWE splits into five parts: header, wrapped key, IV, ciphertext and tag; the
        // header text itself serves as the AAD.
        String[] jwe = new String(request, StandardCharsets.US_ASCII).split("\\.");
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // The OAEP parameters name SHA-256 for MGF1 as well, because the transformation name alone
        // can leave MGF1 on SHA-1 with some providers.
        unwrap.init(Cipher.DECRYPT_MODE, encryption.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap.doFinal(Base64Url.decode(jwe[1], false)), "AES"), new GCMParameterSpec(128, Base64Url.decode(jwe[2], false)));
        aes.updateAAD(jwe[0].getBytes(StandardCharsets.US_ASCII));
        // Java's GCM decryption holds back output until it checks the tag, so update's result is
        // ignored and doFinal with the tag returns the whole plaintext.
        aes.update(Base64Url.decode(jwe[3], false));
        JsonObject data = JsonSupport.parseObject(1 << 20, aes.doFinal(Base64Url.decode(jwe[4], false)));
        // The first PEM in attestationChainPem gives the key that the request signature is checked
        // against and that the leaf certificate is issued for.
        PublicKey key = CertificateSupport.parsePem(((JsonString) ((List) data.entries.get("attestationChainPem")).get(0)).value).getPublicKey();
        String nonce = exchange.getRequestHeaders().getFirst("X-EMF-Nonce");
        // X-EMF-JWS is a detached compact JWS: part 0 is the header and part 2 is the signature,
        // while its payload is the base64url form of the SigningInput rebuilt from the method,
        // path, timestamp header, nonce and body.
        String[] jws = exchange.getRequestHeaders().getFirst("X-EMF-JWS").split("\\.");
        byte[] input = SigningInput.build("POST", path, Long.parseLong(exchange.getRequestHeaders().getFirst("X-EMF-Timestamp")), nonce, request);
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(SigningAlgorithm.PS256.parameters);
        verifier.initVerify(key);
        verifier.update((jws[0] + "." + Base64Url.encodeToString(input)).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64Url.decode(jws[2], false))) {
            throw new AssertionError("Enroll request signature is invalid");
        }
        // notBefore is set a minute back so that small clock skew still leaves the certificate
        // valid, and it is cut to whole seconds so that the ISO strings in the payload match the
        // certificate's second-precision times.
        Instant notBefore = Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS);
        Instant expiresAt = notBefore.plus(30, ChronoUnit.DAYS);
        X500Principal caName = new X500Principal("CN=Test CA");
        // A new CA key for each enrollment signs both certificates; the root is self-issued and
        // marked as a CA.
        KeyPair ca = rsa();
        X509Certificate root = DerEncoder.certificate(caName, ca.getPublic(), BigInteger.ONE, Date.from(notBefore), Date.from(expiresAt), caName,
                ca.getPrivate(), DerEncoder.basicConstraints(true));
        X509Certificate leaf = DerEncoder.certificate(new X500Principal("CN=Installation"), key, BigInteger.valueOf(0xBEEF), Date.from(notBefore),
                Date.from(expiresAt), caName, ca.getPrivate(), DerEncoder.extension("2.5.29.15", true, DerEncoder.bits(0x80)),
                DerEncoder.extension("2.5.29.37", false, DerEncoder.seq(DerEncoder.oid("1.3.6.1.5.5.7.3.2"))));
        // PEM newlines are escaped by hand because the JSON is built by concatenation; the chain
        // lists the leaf first, then the root.
        String payload = "{\"installationId\":\"" + ID + "\",\"clientCertificateChainPem\":[\"" + CertificateSupport.toPem(leaf).replace("\n", "\\n")
                + "\",\"" + CertificateSupport.toPem(root).replace("\n", "\\n") + "\"],\"certificateSerial\":\"00BEEF\",\"notBefore\":\"" + notBefore
                + "\",\"expiresAt\":\"" + expiresAt + "\",\"attestationLevel\":\"tee\"}";
        // The header echoes the request path and nonce, and cnf carries the ClientKeyReference
        // thumbprint of the attested key.
        String header = "{\"alg\":\"PS256\",\"kid\":\"test\",\"v\":1,\"path\":\"" + path + "\",\"nonce\":\"" + nonce + "\",\"cnf\":\""
                + new ClientKeyReference(key).thumbprint + "\",\"iat\":" + System.currentTimeMillis() + "}";
        String signed = Base64Url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + Base64Url.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return signed + "." + Base64Url.encodeToString(sign(signing.getPrivate(), signed));
    }

    static byte[] sign(PrivateKey key, String text) throws Exception {
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.setParameter(SigningAlgorithm.PS256.parameters);
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.US_ASCII));
        return signer.sign();
    }

    @Test
    public void enrollmentRoundTripInstallsTheIssuedIdentity() throws Exception {
        long now = System.currentTimeMillis();
        // The challenge was issued a second ago, is valid for a minute by the real clock, and is
        // 32 bytes long.
        challengeBody = challenge(now - 1000, now + 60000, now, 32);
        InstallationKeyManager store = new InstallationKeyManager(app);
        RequestEnvelope envelope = new EnrollmentClient(app, config, store, null, 8).enroll();
        assertEquals(ID, envelope.installationId);
        assertEquals(InstallationKeyManager.IdentityState.Active, store.getIdentityState(Instant.now()));
    }

    @Test
    public void challengeWindowRules() throws Exception {
        long t = 1_000_000L;
        long s = t + 4000;
        EnrollmentClient client = new EnrollmentClient(app, config, new InstallationKeyManager(app), Clock.fixed(Instant.ofEpochMilli(t), ZoneOffset.UTC), 0);
        challengeBody = challenge(s - 1000, s + 60000, s, 32);
        // Local time t is fixed and the server reports s, which is 4000 ms ahead, so the offset is
        // 4000 and the server expiry s + 60000 maps back to local t + 60000.
        BootstrapChallenge accepted = client.fetchBootstrapChallenge(t);
        assertEquals(4000, accepted.clockOffsetMs);
        assertEquals(t + 60000, accepted.localExpiresAtMs);
        // Each row changes one thing from the accepted challenge: expiry equal to server time,
        // issuedAt 1 ms after server time, expiry 600001 ms past server time, or a 31-byte
        // challenge.
        String[][] refusals = {
                {challenge(s - 1000, s, s, 32), "Bootstrap challenge validity window is invalid"},
                {challenge(s + 1, s + 60000, s, 32), "Bootstrap challenge validity window is invalid"},
                {challenge(s - 1000, s + 600001, s, 32), "Bootstrap challenge lifetime is invalid"},
                {challenge(s - 1000, s + 60000, s, 31), "Bootstrap challenge size is invalid"}};
        for (String[] refusal : refusals) {
            challengeBody = refusal[0];
            assertEquals(refusal[1], assertThrows(IllegalArgumentException.class, () -> client.fetchBootstrapChallenge(t)).getMessage());
        }
        challengeBody = challenge(s - 1000, s + 60000, s, 32);
        // Passing t + 1 while the fixed clock still reads t is reported as the clock moving
        // backwards.
        assertEquals("Bootstrap clock moved backwards", assertThrows(IllegalArgumentException.class, () -> client.fetchBootstrapChallenge(t + 1)).getMessage());
    }

    @Test
    public void otherPackageIsRefusedBeforeAnyRequest() {
        // This context reports another package name, and returns itself as the application context
        // so that name is kept.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // enroll must throw before the server has seen any request.
        assertThrows(ProtocolViolationException.class, () -> new EnrollmentClient(other, config, new InstallationKeyManager(app), null, 8).enroll());
        assertEquals(0, requests);
    }

    @Test
    public void cancelStopsAnEnrollmentUnderWay() throws Exception {
        // Setting arrived makes the handler hold requests until gate opens.
        arrived = new CountDownLatch(1);
        EnrollmentClient client = new EnrollmentClient(app, config, new InstallationKeyManager(app), null, 8);
        FutureTask<RequestEnvelope> task = new FutureTask<>(client::enroll);
        new Thread(task).start();
        // Waits until the first request has reached the server, so cancel meets a request that is
        // still in flight.
        arrived.await(5, TimeUnit.SECONDS);
        client.cancel();
        Throwable failure = assertThrows(ExecutionException.class, () -> task.get(3, TimeUnit.SECONDS)).getCause();
        // the request under way is cut off by the cancel, not refused or timed out
        assertTrue(failure.toString(), failure instanceof SocketException && failure.getMessage().contains("closed"));
        // A fresh manager over the same app still finds no identity.
        assertEquals(InstallationKeyManager.IdentityState.Missing, new InstallationKeyManager(app).getIdentityState(Instant.now()));
    }
}
