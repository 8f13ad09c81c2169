/*
 * Drives InstallationKeyManager through the installation identity lifecycle against
 * AndroidKeyStoreStandIn, which is installed before each test. enroll creates an attested key
 * under the initial alias, and installClientCertificate binds an issued chain to make the identity
 * Active. prepareRenewal plus installRenewedCertificate move the identity to the renewal alias,
 * and reset removes everything. A CA built with DerEncoder issues the chains, so each test
 * controls the key, the validity period and the CA flag. getIdentityState takes explicit instants,
 * so the expiry states are checked without waiting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.InstallationKeyManager.IdentityState;

@RunWith(RobolectricTestRunner.class)
public class InstallationKeyManagerTest {
    /**
     * Keystore aliases for the first and the renewed mTLS key; the tests look them up directly in
     * the keystore.
     */
    static final String INITIAL = "emf.installation.mtls-jws.v1";
    static final String RENEWAL = "emf.installation.mtls-jws.renewal.v1";
    static final X500Principal CA_NAME = new X500Principal("CN=Test CA");
    /**
     * One instant serves all certificate dates and state queries within a test.
     */
    final Instant now = Instant.now();
    KeyPair caKey;
    X509Certificate ca;
    InstallationKeyManager manager;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        this.manager = new InstallationKeyManager(RuntimeEnvironment.getApplication());
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.caKey = generator.generateKeyPair();
        this.ca = this.issue(this.caKey.getPublic(), 365, true);
    }

    // The test CA: issues a certificate for the key, valid from a day ago for the given days
    X509Certificate issue(final PublicKey key, final int days, final boolean isCa) throws Exception {
        // nanoTime serials keep successive certificates distinct. The extensions are the standard
        // keyUsage (critical, with a CA or leaf bit pattern) and extendedKeyUsage naming client
        // authentication.
        return DerEncoder.certificate(isCa ? CA_NAME : new X500Principal("CN=installation"), key, BigInteger.valueOf(System.nanoTime()),
            Date.from(this.now.minus(1, ChronoUnit.DAYS)), Date.from(this.now.plus(days, ChronoUnit.DAYS)), CA_NAME, this.caKey.getPrivate(),
            DerEncoder.basicConstraints(isCa), DerEncoder.extension("2.5.29.15", true, DerEncoder.bits(isCa ? 0x04 : 0x80)),
            DerEncoder.extension("2.5.29.37", false, DerEncoder.seq(DerEncoder.oid("1.3.6.1.5.5.7.3.2"))));
    }

    ArrayList<X509Certificate> chain(final X509Certificate... certificates) {
        return new ArrayList<>(Arrays.asList(certificates));
    }

    /**
     * Exactly 32 bytes; enroll rejects 31 and prepareRenewal rejects 33.
     */
    static byte[] challenge() {
        return new byte[32];
    }

    @Test
    public void enrollThenIssuedChainMakesTheIdentityActiveUntilReset() throws Exception {
        assertEquals(IdentityState.Missing, this.manager.getIdentityState(this.now));
        final InstallationKeys keys = this.manager.enroll(challenge());
        // The mTLS key is 3072-bit RSA, and its private half does not export, so getEncoded gives
        // null.
        assertEquals(3072, keys.mtlsPublicKey.getModulus().bitLength());
        assertNull(keys.mtlsPrivateKey.getEncoded());
        assertNotNull(keys.mtlsCertificateChain.get(0).getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID));
        // An attested key is pending, not active
        assertEquals(IdentityState.Missing, this.manager.getIdentityState(this.now));

        // The leaf expires at now plus 90 days. At plus 70 days the state is RenewalBlocked, and
        // at plus 91, past expiry, it is RenewalFailed.
        final X509Certificate leaf = this.issue(keys.mtlsPublicKey, 90, false);
        this.manager.installClientCertificate(this.chain(leaf, this.ca), this.now);
        assertEquals(IdentityState.Active, this.manager.getIdentityState(this.now));
        assertEquals(IdentityState.RenewalBlocked, this.manager.getIdentityState(this.now.plus(70, ChronoUnit.DAYS)));
        assertEquals(IdentityState.RenewalFailed, this.manager.getIdentityState(this.now.plus(91, ChronoUnit.DAYS)));

        final RenewalInfo identity = this.manager.getActiveIdentity(this.now);
        assertEquals(leaf, identity.chain.get(0));
        // The response key comes back out of its HMAC-bound file and opens what its public key sealed
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, identity.responseKey.publicKey());
        final byte[] sealed = cipher.doFinal("response".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, this.manager.loadResponseKey(this.manager.keyStoreProvider.get(), null).privateKey());
        assertArrayEquals("response".getBytes(StandardCharsets.UTF_8), cipher.doFinal(sealed));
        // The active identity's response key id matches the one enroll returned, and an HMAC alias
        // now exists in the keystore.
        assertEquals(keys.responseKey.keyId(), identity.responseKey.keyId());
        assertTrue(this.manager.keyStoreProvider.get().containsAlias("emf.installation.response-hmac.v1"));

        // The length is checked before the active identity refuses enrollment
        assertThrows(IllegalArgumentException.class, () -> this.manager.enroll(new byte[31]));
        assertThrows(IllegalArgumentException.class, () -> this.manager.prepareRenewal(new byte[33]));

        // reset leaves the keystore with no entries and deletes the wrapped-key file.
        this.manager.reset();
        assertEquals(IdentityState.Missing, this.manager.getIdentityState(this.now));
        assertEquals(0, this.manager.keyStoreProvider.get().size());
        assertFalse(this.manager.wrappedKeyStorage.file.exists());
    }

    @Test
    public void renewalMovesToTheOtherAliasAndRemovesTheOld() throws Exception {
        final InstallationKeys keys = this.manager.enroll(challenge());
        this.manager.installClientCertificate(this.chain(this.issue(keys.mtlsPublicKey, 30, false), this.ca), this.now);

        // The first candidate is discarded, which removes the renewal alias. A second
        // prepareRenewal then makes a fresh key that differs from the enrolled one.
        final KeyCandidate discarded = this.manager.prepareRenewal(challenge());
        assertEquals(RENEWAL, discarded.alias);
        this.manager.deleteAliasIfAttested(discarded);
        final KeyStore keyStore = this.manager.keyStoreProvider.get();
        assertFalse(keyStore.containsAlias(RENEWAL));

        final KeyCandidate candidate = this.manager.prepareRenewal(challenge());
        assertNotEquals(keys.mtlsPublicKey, candidate.publicKey);
        // Installing the renewed chain makes the candidate key active and removes the initial
        // alias.
        this.manager.installRenewedCertificate(candidate, this.chain(this.issue(candidate.publicKey, 60, false), this.ca), this.now);
        assertEquals(IdentityState.Active, this.manager.getIdentityState(this.now));
        assertEquals(candidate.publicKey, this.manager.getActiveIdentity(this.now).chain.get(0).getPublicKey());
        assertFalse(keyStore.containsAlias(INITIAL));
    }

    @Test
    public void issuedChainsThatDoNotFitTheKeyOrTheRulesAreRefused() throws Exception {
        final InstallationKeys keys = this.manager.enroll(challenge());
        // Each bad chain is refused with its own message: a key mismatch, a CA leaf, and a
        // five-certificate chain. None of them leaves an identity behind, so the state stays
        // Missing.
        final IllegalArgumentException otherKey = assertThrows(IllegalArgumentException.class,
            () -> this.manager.installClientCertificate(this.chain(this.issue(this.caKey.getPublic(), 90, false), this.ca), this.now));
        assertEquals("Issued client certificate is not bound to the installation key", otherKey.getMessage());
        final IllegalArgumentException caLeaf = assertThrows(IllegalArgumentException.class,
            () -> this.manager.installClientCertificate(this.chain(this.issue(keys.mtlsPublicKey, 90, true), this.ca), this.now));
        assertEquals("Client leaf certificate cannot be a CA", caLeaf.getMessage());
        final X509Certificate leaf = this.issue(keys.mtlsPublicKey, 90, false);
        final IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class,
            () -> this.manager.installClientCertificate(this.chain(leaf, this.ca, this.ca, this.ca, this.ca), this.now));
        assertEquals("Invalid client certificate chain length", tooLong.getMessage());
        assertEquals(IdentityState.Missing, this.manager.getIdentityState(this.now));
    }

    @Test
    public void identityWhoseKeyWasNotGeneratedInTheKeystoreIsCorrupt() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair imported = generator.generateKeyPair();
        // A key written with setKeyEntry carries no attestation, so even a valid chain reads as
        // Corrupt.
        this.manager.keyStoreProvider.get().setKeyEntry(INITIAL, imported.getPrivate(), null,
            new Certificate[]{this.issue(imported.getPublic(), 90, false), this.ca});
        assertEquals(IdentityState.Corrupt, this.manager.getIdentityState(this.now));
    }
}
