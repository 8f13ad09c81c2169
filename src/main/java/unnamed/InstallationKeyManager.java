/*
 * Manages an installation's device identity in Android Keystore: an attested RSA key used for mTLS
 * and JWS signing, plus a separate key for decrypting responses. enroll and prepareRenewal
 * generate attested key pairs at 3072 bits and retry at 2048 bits when the keystore rejects that
 * size. installClientCertificate and installRenewedCertificate then swap the attestation chain for
 * an issued chain, and findActiveAlias treats a slot as active once its leaf no longer carries the
 * attestation extension. The response key sits in one of several storage modes, and
 * loadResponseKey picks the mode from which entries exist. The stateful public operations run
 * under one lock and call the unlocked helpers from inside it.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.x500.X500Principal;

public final class InstallationKeyManager {
    /**
     * Accepted RSA modulus sizes for identity keys. createAttestedKeyPair rejects any other value
     * before it builds a spec, and enroll and prepareRenewal pass only 3072 and then 2048.
     */
    public static final Set<Integer> SUPPORTED_KEY_SIZES = Sets.of(new Integer[]{3_072, 2_048});

    /**
     * The two identity slots. A renewal stages its key under whichever slot is not active, and the
     * other slot is deleted once the new certificate is active, so the identity alternates between
     * them across renewals. The first entry is the only alias enroll uses and validatePendingAlias
     * accepts.
     */
    public static final List<String> IDENTITY_ALIASES = Values.listOf(new String[]{"emf.installation.mtls-jws.v1",
            "emf.installation.mtls-jws.renewal.v1"});

    /**
     * Captured once from SDK_INT. Response keys are created only for levels 29 through 36,
     * keystore response keys need VANILLA_ICE_CREAM, and the security-level check needs S.
     */
    public final int apiLevel;
    public final KeyStoreProvider keyStoreProvider;
    public final SecureRandom random;
    /**
     * Monitor held by enroll, prepareRenewal, reset, deleteAliasIfAttested, the install methods
     * and the two state queries; the helpers they call do not take it themselves.
     */
    public final Object lock = new Object();
    /**
     * Null when there is no context or no no-backup directory; wrapResponseKey then returns null,
     * and loadResponseKey cannot use the file-based modes.
     */
    public final WrappedKeyFile wrappedKeyStorage;

    /**
     * A null context is accepted and only disables wrapped-file storage. The file is placed in the
     * no-backup directory, which Android leaves out of backups, so the wrapped key stays on this
     * device.
     */
    public InstallationKeyManager(Context context) {
        this.apiLevel = Build.VERSION.SDK_INT;
        this.keyStoreProvider = new KeyStoreLoader(4);
        this.random = new SecureRandom();
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        File noBackupDirectory = applicationContext != null ? applicationContext.getNoBackupFilesDir() : null;
        this.wrappedKeyStorage = noBackupDirectory != null
            ? new WrappedKeyFile(new File(noBackupDirectory, "response-jwe-key.v1"))
            : null;
    }

    /**
     * Returns the identity alias whose issued certificate is in use, or null. A slot qualifies
     * when it holds a chain of two or more certificates whose first element is an X.509
     * certificate without the attestation extension, so a key still carrying its attestation leaf
     * does not qualify. Example: if v1 holds an issued chain and renewal.v1 a staged attested key,
     * only v1 qualifies and is returned.
     */
    public static String findActiveAlias(KeyStore keyStore) throws KeyStoreException {
        List<SigningKeyEntry> active = new ArrayList<>();

        for (String alias : IDENTITY_ALIASES) {
            SigningKeyEntry certificateEntry = null;

            if (keyStore.containsAlias(alias)) {
                Certificate[] certificateChain = keyStore.getCertificateChain(alias);

                if (certificateChain != null) {
                    // An empty chain yields no leaf, and the slot is skipped.
                    Certificate certificate = certificateChain.length == 0 ? null : certificateChain[0];
                    X509Certificate x509Certificate = certificate instanceof X509Certificate ? ((X509Certificate) certificate) : null;

                    if (
                        x509Certificate != null &&

                        certificateChain.length >= 2 &&

                        // An issued certificate has replaced the attestation leaf
                        x509Certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") == null
                    ) {
                        // Records the alias together with the leaf's expiry, which the ordering
                        // and the ambiguity check below compare.
                        certificateEntry = new SigningKeyEntry(alias, x509Certificate.getNotAfter().toInstant());
                    }
                }
            }

            if (certificateEntry != null) {
                active.add(certificateEntry);
            }
        }

        // Two identities that expire at the same instant are ambiguous
        List<SigningKeyEntry> sortedActive = ListUtils.sorted(active, new ExpiryOrder(5));
        if (sortedActive.size() > 1 && Values.equal(sortedActive.get(0).second, sortedActive.get(1).second)) {
            Log.warn("Ambiguous active client certificates");
            return null;
        }

        // With no qualifying slots the sorted list is empty and null is returned; with exactly
        // one, that slot's alias is returned.
        SigningKeyEntry activeKey = ListUtils.firstOrNull(sortedActive);
        return activeKey != null ? (String) activeKey.first : null;
    }

    /**
     * Deletes only when the alias is present, so cleanup paths can call this for aliases that were
     * never created. Checked keystore exceptions are rethrown unwrapped through sneakyThrow, so
     * callers that wrap this in catch Throwable also swallow those.
     */
    public static void deleteAlias(KeyStore keyStore, String alias) {
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Resolves the identity alias that the response key is bound to
    public static String validatePendingAlias(KeyStore store, String requestedAlias) throws KeyStoreException {
        // Null asks for the active identity, which is the case once a certificate is installed.
        // Example: after enrollment completes, v1 is active and is returned here.
        if (requestedAlias == null) {
            String active = findActiveAlias(store);
            if (active != null) {
                return active;
            }
            Log.warn("Response key is missing mTLS identity");
            return null;
        }

        // A non-null alias names a pending key during first enrollment. Only the initial slot
        // passes, so a staged renewal alias yields null.
        if (!"emf.installation.mtls-jws.v1".equals(requestedAlias)) {
            Log.error("Only the initial installation identity may be pending");
            return null;
        }

        // Once any slot is active, the pending path is closed, and an attested key is not used
        // alongside an issued identity.
        if (findActiveAlias(store) != null) {
            Log.error("Pending installation identity cannot replace an active identity");
            return null;
        }

        Certificate certificate = store.getCertificate(requestedAlias);
        X509Certificate x509Certificate = certificate instanceof X509Certificate ? ((X509Certificate) certificate) : null;
        if (x509Certificate != null) {
            // The pending certificate must still be the attestation leaf. If an issued certificate
            // has already replaced it, the identity is no longer pending and null is returned.
            if (x509Certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") != null) {
                return requestedAlias;
            } else {
                Log.error("Pending mTLS identity is not hardware-attested");
                return null;
            }
        }

        Log.warn("Pending mTLS certificate is missing");
        return null;
    }

    /**
     * Throws on the first failed check, so a normal return means every check passed. Accepted
     * lengths are 2, 3 and 4; a chain of 1 or 5 fails before any signature work. Every
     * certificate, the last included, must be valid at now. Each verify uses the next
     * certificate's key and the loop stops one short of the end, so the last certificate's own
     * signature is not verified here.
     */
    public static void validateClientChain(ArrayList<X509Certificate> chain, Instant now) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        int chainSize = chain.size();
        if (chainSize < 2 || chainSize >= 5) {
            throw new IllegalArgumentException("Invalid client certificate chain length");
        }

        Date nowDate = Date.from(now);
        for (X509Certificate certificate : chain) {
            certificate.checkValidity(nowDate);
        }

        // Each certificate must be signed by the next one in the chain
        for (int index = 0; index + 1 < chain.size(); index++) {
            chain.get(index).verify(chain.get(index + 1).getPublicKey());
        }

        // The leaf is the first element. getBasicConstraints returns -1 for a non-CA certificate,
        // so any value of zero or more marks a CA.
        X509Certificate leaf = ListUtils.first(chain);
        if (leaf.getBasicConstraints() >= 0) {
            throw new IllegalArgumentException("Client leaf certificate cannot be a CA");
        }

        // Bit 0 of KeyUsage is digitalSignature
        boolean[] keyUsage = leaf.getKeyUsage();
        // A missing KeyUsage extension returns null and is rejected as well, instead of being read
        // as unrestricted.
        if (keyUsage == null || keyUsage.length == 0 || !keyUsage[0]) {
            throw new IllegalArgumentException("Client certificate does not permit digital signatures");
        }

        // id-kp-clientAuth
        List<String> extendedKeyUsage = leaf.getExtendedKeyUsage();
        if (extendedKeyUsage == null || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.2")) {
            throw new IllegalArgumentException("Client certificate does not permit TLS client authentication");
        }

        // Every certificate after the leaf must be a CA. drop(1, chain) skips the leaf, so a
        // three-certificate chain checks the second and third.
        for (Object issuer : ListUtils.drop(1, chain)) {
            if (((X509Certificate) issuer).getBasicConstraints() < 0) {
                throw new IllegalArgumentException("Client certificate issuer chain contains a non-CA certificate");
            }
        }
    }

    /**
     * Maps keystore contents to a state. No active slot gives ENROLL, and an active slot without
     * an X.509 leaf gives REJECT_INVALID. A missing or non-RSA key, or any exception from
     * validateRsaKey, gives REENROLL_INCOMPATIBLE. Otherwise Validity.stateAt decides from now and
     * the leaf's validity window. Keystore failures outside the inner try are rethrown unwrapped.
     */
    public IdentityState getIdentityState(Instant now) {
        try {
            synchronized (this.lock) {
                KeyStore keyStore = this.keyStoreProvider.get();
                String activeAlias = findActiveAlias(keyStore);
                if (activeAlias == null) {
                    return IdentityState.ENROLL;
                }

                Certificate[] chain = keyStore.getCertificateChain(activeAlias);

                Certificate certificate = chain != null && chain.length != 0 ? chain[0] : null;
                X509Certificate x509Certificate = certificate instanceof X509Certificate ? ((X509Certificate) certificate) : null;
                if (x509Certificate == null) {
                    return IdentityState.REJECT_INVALID;
                }

                // Keystore keys are read with a null password here and at every other getKey in
                // this class.
                Key key = keyStore.getKey(activeAlias, null);
                PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
                if (privateKey == null) {
                    return IdentityState.REENROLL_INCOMPATIBLE;
                }

                PublicKey publicKey = x509Certificate.getPublicKey();
                RSAPublicKey rsaPublicKey = publicKey instanceof RSAPublicKey ? ((RSAPublicKey) publicKey) : null;
                if (rsaPublicKey == null) {
                    return IdentityState.REENROLL_INCOMPATIBLE;
                }

                try {
                    // Verify key compatibility for crypto operations using this identity
                    validateRsaKey(privateKey, rsaPublicKey, KeyUsage.MTLS_JWS);
                } catch (Throwable cause) {
                    return IdentityState.REENROLL_INCOMPATIBLE;
                }

                return Validity.stateAt(now, x509Certificate.getNotBefore().toInstant(), x509Certificate.getNotAfter().toInstant());
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds a complete identity in the given keystore and returns it, or null when a check fails;
     * enroll calls it under the lock and does the cleanup on failure. It first generates and
     * validates the attested mTLS key under the initial alias. It then creates the response key,
     * and finally checks that the two keys are independent and derives the signing key id.
     */
    public InstallationKeys createInstallationKeys(KeyStore keyStore, byte[] attestationChallenge, int keySize)
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        KeyUsage keyUsage = KeyUsage.MTLS_JWS;
        KeyPair keyPair = this.generateAttestedKeyPair("emf.installation.mtls-jws.v1", attestationChallenge, keyUsage, keySize);
        AttestedKey mtlsKey = this.loadAttestedKey(keyStore, "emf.installation.mtls-jws.v1", keyPair, keyUsage);
        PrivateKey mtlsPrivateKey = mtlsKey.privateKey;
        RSAPublicKey mtlsPublicKey = mtlsKey.publicKey;

        // Only API levels 29 through 36 inclusive continue past this point; wrapResponseKey gates
        // on the same range.
        if (this.apiLevel < 29 || 36 < this.apiLevel) {
            Log.error("Unsupported Android API level");
            return null;
        }

        ResponseKeyResult loadedResponseKey;
        try {
            // The keystore HMAC mode is tried first. If it throws, its alias and any partly
            // written file are removed so the fallback starts from an empty slot, because
            // wrapResponseKey returns null when the file already exists.
            loadedResponseKey = this.generateResponseHmacKey(keyStore, mtlsKey, keySize);
        } catch (Throwable cause) {
            try {
                deleteAlias(keyStore, "emf.installation.response-hmac.v1");
            } catch (Throwable ignored) {}

            // Remove any partial wrapped response-key file
            try {
                WrappedKeyFile wrappedFile = this.wrappedKeyStorage;
                if (wrappedFile != null) {
                    File file = wrappedFile.file;
                    if (file.exists() && !file.delete()) {
                        throw new KeyStorageException("Unable to remove incomplete wrapped response key", null);
                    }
                }
            } catch (Throwable ignored) {}

            try {
                // Fallback: the software response key is wrapped with the mTLS key pair itself. If
                // this also fails, the HMAC failure is attached as suppressed, so both causes
                // reach the caller.
                loadedResponseKey = this.wrapResponseKey(new RsaResponseWrapper(mtlsPrivateKey, mtlsPublicKey), keySize);
            } catch (Throwable fallbackError) {
                fallbackError.addSuppressed(cause);
                throw fallbackError;
            }
        }
        Payload responseKey = loadedResponseKey.payload;

        // Equal moduli would mean the response key and the mTLS key are the same key.
        // getActiveIdentity repeats the same test on every later load.
        if (Values.equal(mtlsPublicKey.getModulus(), responseKey.publicKey().getModulus())) {
            Log.error("Installation keys are not independent");
            return null;
        }

        // The signing key id is the SHA-256 digest of the DER-encoded public key, passed through
        // Encoding.encode. The raw digest is zeroed once it is encoded, even if encoding throws. A
        // null encoding leaves nothing to identify the key, and null is returned.
        byte[] publicKeyBytes = mtlsPublicKey.getEncoded();
        if (publicKeyBytes != null) {
            String publicKeyThumbprint;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes);
            try {
                publicKeyThumbprint = Encoding.encode(digest);
            } finally {
                Arrays.fill(digest, (byte) 0);
            }

            String responseKeyId = responseKey.keyId();
            ArrayList<X509Certificate> mtlsCertificateChain = mtlsKey.chain;
            // Signing uses the mTLS public key under its thumbprint; encryption uses the response
            // public key under the response key id.
            SigningContext signing = Lazy.createContext(mtlsPublicKey, publicKeyThumbprint, Purpose.SIGNATURE);
            SigningContext encryptionContext = Lazy.createContext(responseKey.publicKey(), responseKeyId, Purpose.ENCRYPTION);
            return new InstallationKeys(mtlsPrivateKey, mtlsPublicKey, mtlsCertificateChain, responseKey, loadedResponseKey.mode, signing, encryptionContext);
        } else {
            Log.error("Public key is not encodable");
            return null;
        }
    }

    /**
     * Creates the first identity from a 32-byte server challenge. It refuses when an active
     * identity exists, then clears the wrapped storage and deletes all installation entries, so
     * generation starts from empty slots. The challenge is cloned, so the wipe in finally does not
     * zero the caller's array. Checked exceptions leave unwrapped through sneakyThrow.
     */
    public InstallationKeys enroll(byte[] attestationChallenge) throws IOException, CloneNotSupportedException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        try {
            synchronized (this.lock) {
                // Example: a 16-byte challenge throws here before the keystore is touched.
                if (attestationChallenge.length != 32) {
                    throw new IllegalArgumentException("Attestation challenge must be exactly 32 bytes");
                }

                KeyStore keyStore = this.keyStoreProvider.get();
                if (findActiveAlias(keyStore) != null) {
                    throw new IllegalStateException("An enrolled installation identity already exists");
                }
                if (this.wrappedKeyStorage != null) {
                    this.wrappedKeyStorage.clear();
                }
                deleteInstallationEntries(keyStore);
                byte[] keySizeSelectionChallenge = attestationChallenge.clone();

                InstallationKeys result;

                try {
                    try {
                        // Try 3072-bit keys first, falling back to 2048 bits when the keystore rejects them
                        result = this.createInstallationKeys(keyStore, keySizeSelectionChallenge, 3_072);
                    } catch (Exception error) {
                        boolean insufficientHardwareCapability = false;
                        // Walks the causes returned by ExceptionChains; one matching type is
                        // enough. A failure whose causes include none of these three types is
                        // rethrown without the 2048-bit retry.
                        for (Object item : ExceptionChains.iterate(ExceptionChains.matchingCauses(error, new CauseStep(25)))) {
                            if (item instanceof ProviderException ||
                                item instanceof InvalidAlgorithmParameterException ||
                                item instanceof KeyStoreException) {
                                insufficientHardwareCapability = true;
                                break;
                            }
                        }
                        if (!insufficientHardwareCapability) {
                            throw error;
                        }

                        // The failed 3072-bit attempt may have left entries behind, so they are
                        // cleared before the retry.
                        deleteInstallationEntries(keyStore);
                        result = this.createInstallationKeys(keyStore, keySizeSelectionChallenge, 2_048);
                    }
                } catch (Throwable error) {
                    // Avoid leaving a partially created identity after any enrollment failure
                    try {
                        deleteInstallationEntries(keyStore);
                    } catch (Throwable ignored) {}

                    // The original error propagates after cleanup. A cleanup failure is swallowed
                    // so that it cannot replace that error.
                    throw error;
                } finally {
                    SecureUtils.wipe(keySizeSelectionChallenge);
                }

                return result;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Stages an attested key under the inactive identity alias for renewal
    public KeyCandidate prepareRenewal(byte[] attestationChallenge) throws CloneNotSupportedException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        try {
            synchronized (this.lock) {
                // Same 32-byte rule as enroll, checked before the keystore is read.
                if (attestationChallenge.length != 32) {
                    throw new IllegalArgumentException("Attestation challenge must be exactly 32 bytes");
                }

                KeyStore keyStore = this.keyStoreProvider.get();
                String activeAlias = findActiveAlias(keyStore);
                if (activeAlias == null) {
                    throw new IllegalStateException("Installation identity is not enrolled");
                }

                // The renewal slot is the other identity alias. Example: active v1 gives
                // renewal.v1, and active renewal.v1 gives v1 again. Any leftover key in that slot
                // is deleted first; as the inactive slot, it holds no active identity.
                String renewalAlias = activeAlias.equals("emf.installation.mtls-jws.v1") ? "emf.installation.mtls-jws.renewal.v1" : "emf.installation.mtls-jws.v1";
                deleteAlias(keyStore, renewalAlias);
                byte[] keySizeSelectionChallenge = attestationChallenge.clone();

                KeyCandidate result;

                try {
                    try {
                        // Uses the same size fallback as enroll, but cleanup touches only the
                        // renewal slot, so the active identity and the response key stay as they
                        // are.
                        result = this.createRenewalCandidate(keyStore, activeAlias, renewalAlias, keySizeSelectionChallenge, 3_072);
                    } catch (Exception error) {
                        boolean insufficientHardwareCapability = false;
                        for (Object item : ExceptionChains.iterate(ExceptionChains.matchingCauses(error, new CauseStep(25)))) {
                            if (item instanceof ProviderException ||
                                item instanceof InvalidAlgorithmParameterException ||
                                item instanceof KeyStoreException) {
                                insufficientHardwareCapability = true;
                                break;
                            }
                        }
                        if (!insufficientHardwareCapability) {
                            throw error;
                        }

                        deleteAlias(keyStore, renewalAlias);
                        result = this.createRenewalCandidate(keyStore, activeAlias, renewalAlias, keySizeSelectionChallenge, 2_048);
                    }
                } catch (Throwable error) {
                    // Avoid leaving a partially created candidate after any renewal preparation failure
                    try {
                        deleteAlias(keyStore, renewalAlias);
                    } catch (Throwable ignored) {}

                    throw error;
                } finally {
                    SecureUtils.wipe(keySizeSelectionChallenge);
                }

                return result;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Creates a 256-bit HMAC-SHA256 key in Android Keystore, reads it back by alias and validates
     * it. It then generates the software response key and wraps it through an HmacResponseWrapper
     * bound to the mTLS public key. Returns null when the stored entry is missing or its algorithm
     * differs. Any earlier entry under the alias is deleted first, so generation does not meet
     * stale material.
     */
    public ResponseKeyResult generateResponseHmacKey(KeyStore keyStore, AttestedKey mtlsKey, int keySize)
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        deleteAlias(keyStore, "emf.installation.response-hmac.v1");
        KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder("emf.installation.response-hmac.v1", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setKeySize(256)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .setUnlockedDeviceRequired(false);

        KeyGenerator hmacKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
        hmacKeyGenerator.init(keyGenParameterSpecBuilder.build());
        SecretKey generatedKey = hmacKeyGenerator.generateKey();

        // The key is read back from the store instead of taking the generator's return value, so
        // the validated object is the same entry that later loads see.
        Key key = keyStore.getKey("emf.installation.response-hmac.v1", null);
        SecretKey loadedKey = key instanceof SecretKey ? ((SecretKey) key) : null;
        if (loadedKey != null) {
            if (!KotlinUtils.areEqual(loadedKey.getAlgorithm(), generatedKey.getAlgorithm())) {
                Log.error("Generated response HMAC key does not match Android Keystore entry");
                return null;
            }
            this.validateHmacKey(loadedKey);
            return this.wrapResponseKey(new HmacResponseWrapper(loadedKey, mtlsKey.publicKey, this.random), keySize);
        } else {
            Log.warn("Generated response HMAC key is missing");
            return null;
        }
    }

    /**
     * Generates and validates an attested key under renewalAlias and returns it with its
     * attestation chain for certification. Null is returned when its public key equals the active
     * certificate's, so a non-null result always carries a new key.
     */
    public KeyCandidate createRenewalCandidate(KeyStore keyStore, String activeAlias, String renewalAlias, byte[] attestationChallenge, int keySize)
        throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        KeyUsage keyUsage = KeyUsage.MTLS_JWS;
        KeyPair keyPair = this.generateAttestedKeyPair(renewalAlias, attestationChallenge, keyUsage, keySize);
        AttestedKey renewalKey = this.loadAttestedKey(keyStore, renewalAlias, keyPair, keyUsage);

        byte[] renewedKeyEncoded = renewalKey.publicKey.getEncoded();

        Certificate activeCertificate = keyStore.getCertificate(activeAlias);
        Key activeCertificateKey = activeCertificate != null ? activeCertificate.getPublicKey() : null;
        byte[] activeKeyEncoded = activeCertificateKey != null ? activeCertificateKey.getEncoded() : null;

        // When the active certificate is missing, activeKeyEncoded is null. Arrays.equals of a
        // non-null and a null array is false, so the candidate is still returned.
        if (Arrays.equals(renewedKeyEncoded, activeKeyEncoded)) {
            Log.error("Renewal key must rotate the mTLS/JWS key");
            return null;
        } else {
            return new KeyCandidate(renewalAlias, renewalKey.privateKey, renewalKey.publicKey, renewalKey.chain);
        }
    }

    // Generates a software RSA response key and stores it wrapped in no-backup storage
    public ResponseKeyResult wrapResponseKey(ResponseWrapper authorizedWrapper, int keySize) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        try {
            // Example: apiLevel 28 or 37 returns null here; 29 through 36 continue.
            if (this.apiLevel < 29 || 37 <= this.apiLevel) {
                Log.warn("Wrapped response key is only created for supported Android API levels");
                return null;
            }

            WrappedKeyFile wrappedFile = this.wrappedKeyStorage;
            if (wrappedFile == null) {
                Log.warn("Response key requires no-backup private storage");
                return null;
            }

            // Generated outside Android Keystore so that the private key can be wrapped
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
            // F4 is the exponent 65537, which the exponent checks below compare with
            // RsaParams.PUBLIC_EXPONENT.
            keyPairGenerator.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4), this.random);
            KeyPair generatedKey = keyPairGenerator.generateKeyPair();

            PublicKey generatedKeyPublic = generatedKey.getPublic();
            RSAPublicKey generatedPublicKey = generatedKeyPublic instanceof RSAPublicKey ? ((RSAPublicKey) generatedKeyPublic) : null;
            if (generatedPublicKey == null) {
                Log.warn("Software response public key is not RSA");
                return null;
            }

            if (!RsaParams.SUPPORTED_MODULUS_SIZES.contains(generatedPublicKey.getModulus().bitLength())) {
                Log.error("RSA device identity must be exactly 2048 or 3072 bits");
                return null;
            }
            if (!Values.equal(generatedPublicKey.getPublicExponent(), RsaParams.PUBLIC_EXPONENT)) {
                Log.error("RSA exponent must be 65537");
                return null;
            }

            Key responseWrappingPrivateKey = generatedKey.getPrivate();

            // There must be no existing file
            if (wrappedFile.file.exists()) {
                Log.error("Wrapped response key already exists");
                return null;
            }

            if (!RsaParams.SUPPORTED_MODULUS_SIZES.contains(generatedPublicKey.getModulus().bitLength())) {
                Log.error("RSA device identity must be exactly 2048 or 3072 bits");
                return null;
            }
            if (!Values.equal(generatedPublicKey.getPublicExponent(), RsaParams.PUBLIC_EXPONENT)) {
                Log.error("RSA exponent must be 65537");
                return null;
            }

            RSAKey wrappingRsaKey = responseWrappingPrivateKey instanceof RSAKey ? ((RSAKey) responseWrappingPrivateKey) : null;
            if (wrappingRsaKey == null) {
                Log.error("Response private key is not RSA");
                return null;
            }

            if (!Values.equal(wrappingRsaKey.getModulus(), generatedPublicKey.getModulus())) {
                Log.error("Response key pair does not match");
                return null;
            }

            byte[] publicKeyDer = generatedPublicKey.getEncoded();
            if (publicKeyDer == null) {
                Log.error("Response public key is not encodable");
                return null;
            }
            // familyId is a copy of the public key DER. It goes to both derive calls under
            // different labels and is packed into the file.
            byte[] familyId = Arrays.copyOf(publicKeyDer, publicKeyDer.length);

            byte[] privateKeyDer = responseWrappingPrivateKey.getEncoded();
            if (privateKeyDer == null) {
                Log.error("Wrapped response private key must be exportable");
                return null;
            }
            // This copy is the one wrapped and then zeroed in the outer finally.
            byte[] privateKeyBytes = Arrays.copyOf(privateKeyDer, privateKeyDer.length);

            byte[] encryptionKey = WrappedKeyFile.derive(WrappedKeyFile.ENC_LABEL, familyId);
            byte[] authenticationKey = WrappedKeyFile.derive(WrappedKeyFile.MAC_LABEL, familyId);

            try {
                // Both wraps are closed by try-with-resources before the outer finally zeroes the
                // inputs, and the packed content is zeroed even if the write fails. familyId, the
                // private key copy and both derived keys are cleared whether or not writing
                // succeeded.
                try (
                    WrappedKey publicKeyWrap = authorizedWrapper.wrap(new byte[0], encryptionKey);
                    WrappedKey privateKeyWrap = authorizedWrapper.wrap(privateKeyBytes, authenticationKey)
                ) {
                    byte[] content = WrappedKeyFile.pack(familyId, publicKeyWrap, privateKeyWrap);
                    try {
                        wrappedFile.write(content);
                    } finally {
                        Arrays.fill(content, (byte) 0);
                    }
                }
            } finally {
                Arrays.fill(familyId, (byte) 0);
                Arrays.fill(privateKeyBytes, (byte) 0);
                Arrays.fill(encryptionKey, (byte) 0);
                Arrays.fill(authenticationKey, (byte) 0);
            }

            if (generatedKey.getPrivate() != null) {
                try {
                    // Destroy failures are ignored and do not undo the file already written.
                    generatedKey.getPrivate().destroy();
                } catch (Throwable ignored) {}
            }
            // The result reads the key back through the file and the same wrapper, and is marked
            // STANDARD.
            return new ResponseKeyResult(new KeyCandidate(wrappedFile, authorizedWrapper), ResponseKeyKind.STANDARD);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Removes both identity slots, every response-key entry and the wrapped file under the lock. A
     * file that cannot be deleted raises KeyStorageException.
     */
    public void reset() {
        synchronized (this.lock) {
            deleteInstallationEntries(this.keyStoreProvider.get());
        }
    }

    // Discards a staged renewal key whose certificate is still the attestation certificate
    public void deleteAliasIfAttested(KeyCandidate renewalCandidate) throws KeyStoreException {
        synchronized (this.lock) {
            KeyStore keyStore = this.keyStoreProvider.get();

            Certificate certificate = keyStore.getCertificate(renewalCandidate.alias);
            X509Certificate x509Certificate = certificate instanceof X509Certificate ? ((X509Certificate) certificate) : null;
            byte[] attestationExtension = x509Certificate != null ? x509Certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") : null;

            // Only a key whose leaf still carries the attestation extension is removed. After
            // installRenewedCertificate succeeds, the leaf is the issued certificate and the entry
            // is kept, so calling this on an activated candidate does nothing.
            if (attestationExtension != null) {
                deleteAlias(keyStore, renewalCandidate.alias);
            }
        }
    }

    // Generates in StrongBox first, falling back to a key outside StrongBox
    public KeyPair generateAttestedKeyPair(String alias, byte[] attestationChallenge, KeyUsage keyUsage, int keySize)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            // The retry runs after any Exception from the StrongBox attempt. A failure of the
            // second attempt propagates to the caller's key-size fallback.
            return this.createAttestedKeyPair(alias, attestationChallenge, keyUsage, keySize, true);
        } catch (Exception primary) {
            // Remove any partial entry before retrying
            deleteAlias(this.keyStoreProvider.get(), alias);
            return this.createAttestedKeyPair(alias, attestationChallenge, keyUsage, keySize, false);
        }
    }

    // Generates an attested RSA key pair in Android Keystore for the given usage
    public KeyPair createAttestedKeyPair(String alias, byte[] attestationChallenge, KeyUsage keyUsage, int keySize, boolean enforceStrongbox)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // A size other than 2048 or 3072 logs and returns null without generating anything.
        if (!SUPPORTED_KEY_SIZES.contains(keySize)) {
            Log.error("Failed requirement.");
            return null;
        }

        Instant now = Instant.now();

        KeyGenParameterSpec.Builder parameterBuilder = new KeyGenParameterSpec.Builder(alias, keyUsage.purposes)
            .setKeySize(keySize)
            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
            .setAttestationChallenge(attestationChallenge)
            .setUserAuthenticationRequired(false)
            .setUnlockedDeviceRequired(false)
            .setCertificateSubject(new X500Principal("CN=" + alias))
            .setCertificateSerialNumber(new BigInteger(160, this.random).abs().add(BigInteger.ONE))
            .setCertificateNotBefore(Date.from(now.minus(1, ChronoUnit.DAYS)))
            .setCertificateNotAfter(Date.from(now.plus(3_650, ChronoUnit.DAYS)));

        if (keyUsage == KeyUsage.MTLS_JWS) {
            // mTLS/JWS keys allow SHA-256 and no digest, PSS and PKCS#1 signature padding, and no
            // padding or PKCS#1 encryption padding. validateRsaKey requires each of these on the
            // stored key.
            parameterBuilder
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS, KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);

            // Conscrypt's TLS signing paths use raw RSA and RSA/PKCS#1 cipher operations
            parameterBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        } else if (keyUsage == KeyUsage.RESPONSE_DECRYPTION) {
            // Response-decryption keys need API VANILLA_ICE_CREAM or later for OAEP with an
            // explicit MGF1 digest, which OaepConfigurer sets to SHA-256. Older levels log a fatal
            // message and return null.
            if (this.apiLevel >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    Log.warn("Runtime cannot configure explicit OAEP MGF1-SHA-256");
                    return null;
                }
                OaepConfigurer.configure(parameterBuilder.setDigests(KeyProperties.DIGEST_SHA256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP), new String[]{KeyProperties.DIGEST_SHA256});
            } else {
                Log.fatal(Messages.format(this.apiLevel, "Android API ", " cannot authorize explicit OAEP MGF1-SHA-256; enrollment is disabled"));
                return null;
            }
        } else {
            Log.unsupported();
            return null;
        }

        // true requests StrongBox; generateAttestedKeyPair passes false on its retry.
        parameterBuilder.setIsStrongBoxBacked(enforceStrongbox);

        // Generating through AndroidKeyStore stores the key and its attestation chain under the
        // alias. loadAttestedKey compares the returned pair against that stored entry.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        keyPairGenerator.initialize(parameterBuilder.build());
        return keyPairGenerator.generateKeyPair();
    }

    // Stores an issued mTLS certificate chain under the initial identity alias
    public void installClientCertificate(ArrayList<X509Certificate> chain, Instant now) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        synchronized (this.lock) {
            int chainSize = chain.size();
            if (chainSize < 2 || chainSize >= 5) {
                throw new IllegalArgumentException("Invalid client certificate chain length");
            }
            KeyStore keyStore = this.keyStoreProvider.get();
            // The response key is captured before the write, resolved through the pending initial
            // alias. In the file-based modes this needs the v1 leaf still to be the attestation
            // certificate with no active identity.
            Key responseKey = this.loadResponseKey(keyStore, "emf.installation.mtls-jws.v1").publicKey();
            Key key = keyStore.getKey("emf.installation.mtls-jws.v1", null);
            PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
            if (privateKey == null) {
                throw new IllegalStateException("mTLS/JWS key is missing");
            }

            Certificate keyStoreCertificate = keyStore.getCertificate("emf.installation.mtls-jws.v1");
            PublicKey keyStoreCertificateKey = keyStoreCertificate != null ? keyStoreCertificate.getPublicKey() : null;
            RSAPublicKey keyStoreCertificatePublicKey = keyStoreCertificateKey instanceof RSAPublicKey ? ((RSAPublicKey) keyStoreCertificateKey) : null;
            if (keyStoreCertificatePublicKey == null) {
                throw new IllegalStateException("mTLS/JWS public key is missing");
            }

            // The issued leaf certificate must carry the installation key
            if (!Arrays.equals(ListUtils.first(chain).getPublicKey().getEncoded(), keyStoreCertificatePublicKey.getEncoded())) {
                throw new IllegalArgumentException("Issued client certificate is not bound to the installation key");
            }
            validateClientChain(chain, now);

            // setKeyEntry with the existing private key replaces the certificate chain. From here
            // the leaf lacks the attestation extension, which lets findActiveAlias return v1.
            keyStore.setKeyEntry("emf.installation.mtls-jws.v1", privateKey, null, chain.toArray(new X509Certificate[0]));

            // If the other slot also holds an issued chain that expires at the same instant,
            // findActiveAlias returns null and this throws.
            String activeAlias = findActiveAlias(keyStore);
            if (!Values.equal(activeAlias, "emf.installation.mtls-jws.v1")) {
                throw new IllegalArgumentException("Issued client certificate did not become active");
            }

            // Verify that the response-decryption key didn't change
            if (!Arrays.equals(this.loadResponseKey(keyStore, null).publicKey().getEncoded(), responseKey.getEncoded())) {
                throw new IllegalArgumentException("Response key changed during client certificate installation");
            }
        }
    }

    // Stores a renewal certificate under the candidate alias, removing old aliases after activation
    public void installRenewedCertificate(KeyCandidate renewalCandidate, ArrayList<X509Certificate> chain, Instant now) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException {
        synchronized (this.lock) {
            int chainSize = chain.size();
            if (chainSize < 2 || chainSize >= 5) {
                throw new IllegalArgumentException("Invalid client certificate chain length");
            }
            KeyStore keyStore = this.keyStoreProvider.get();
            String activeAlias = findActiveAlias(keyStore);
            if (activeAlias == null) {
                throw new IllegalStateException("Current installation identity is missing");
            }

            // The candidate must sit in the inactive slot, as prepareRenewal chose it.
            if (activeAlias.equals(renewalCandidate.alias)) {
                throw new IllegalArgumentException("Renewal alias is already active");
            }

            Key key = keyStore.getKey(renewalCandidate.alias, null);
            PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
            if (privateKey == null) {
                throw new IllegalStateException("Renewal private key is missing");
            }

            Certificate keyStoreCertificate = keyStore.getCertificate(renewalCandidate.alias);
            PublicKey keyStoreCertificateKey = keyStoreCertificate != null ? keyStoreCertificate.getPublicKey() : null;
            RSAPublicKey keyStoreCertificatePublicKey = keyStoreCertificateKey instanceof RSAPublicKey ? ((RSAPublicKey) keyStoreCertificateKey) : null;

            if (keyStoreCertificatePublicKey == null) {
                throw new IllegalStateException("Renewal public key is missing");
            }

            // Confirms the slot still holds the key prepareRenewal returned by comparing the
            // stored certificate key with the candidate's public key.
            if (!Arrays.equals(keyStoreCertificatePublicKey.getEncoded(), renewalCandidate.publicKey.getEncoded())) {
                throw new IllegalArgumentException("Renewal alias changed before certificate installation");
            }

            // The renewed leaf certificate must carry the staged key
            if (!Arrays.equals(ListUtils.first(chain).getPublicKey().getEncoded(), keyStoreCertificatePublicKey.getEncoded())) {
                throw new IllegalArgumentException("Renewed client certificate is not bound to the staged key");
            }
            validateClientChain(chain, now);

            keyStore.setKeyEntry(renewalCandidate.alias, privateKey, null, chain.toArray(new X509Certificate[0]));
            // Both slots now hold issued chains, so findActiveAlias chooses between them by expiry
            // through ExpiryOrder. Equal expiries make it return null, which throws below.
            activeAlias = findActiveAlias(keyStore);

            if (!Values.equal(activeAlias, renewalCandidate.alias)) {
                throw new IllegalArgumentException("Renewed client certificate did not become active");
            }

            // Clean up the non-active aliases
            ArrayList<String> staleAliases = new ArrayList<>();
            for (String alias : IDENTITY_ALIASES) {
                if (!Values.equal(alias, renewalCandidate.alias)) {
                    staleAliases.add(alias);
                }
            }
            // Deletion failures are ignored; the new identity is already active, and a slot left
            // behind is deleted by the next prepareRenewal as its renewal slot.
            for (String alias : staleAliases) {
                try {
                    deleteAlias(keyStore, alias);
                } catch (Throwable ignored) {}
            }
        }
    }

    // Loads and validates the active mTLS/JWS identity together with its response key
    public RenewalInfo getActiveIdentity(Instant now) {
        try {
            synchronized (this.lock) {
                KeyStore keyStore = this.keyStoreProvider.get();
                String activeAlias = findActiveAlias(keyStore);
                if (activeAlias == null) {
                    throw new IllegalStateException("Installation identity is not enrolled");
                }

                Key key = keyStore.getKey(activeAlias, null);
                PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
                if (privateKey == null) {
                    throw new IllegalStateException("mTLS/JWS private key is missing");
                }

                Certificate[] chain = keyStore.getCertificateChain(activeAlias);
                if (chain == null) {
                    throw new IllegalStateException("Client certificate chain is missing");
                }

                // Each element is cast to X509Certificate. A chain holding any other type throws
                // ClassCastException, which is rethrown unwrapped.
                ArrayList<X509Certificate> x509CertificateChain = new ArrayList<>(chain.length);
                for (Certificate certificate : chain) {
                    x509CertificateChain.add((X509Certificate) certificate);
                }

                PublicKey keyStoreCertificateKey = ListUtils.first(x509CertificateChain).getPublicKey();
                RSAPublicKey keyStoreCertificatePublicKey = keyStoreCertificateKey instanceof RSAPublicKey ? ((RSAPublicKey) keyStoreCertificateKey) : null;

                if (keyStoreCertificatePublicKey == null) {
                    throw new IllegalStateException("Client certificate key is not RSA");
                }

                // Verify crypto material for future operations
                this.validateRsaKey(privateKey, keyStoreCertificatePublicKey, KeyUsage.MTLS_JWS);
                validateClientChain(x509CertificateChain, now);
                // With a null pending alias, the response key is resolved through the active
                // identity.
                Payload responseKey = this.loadResponseKey(keyStore, null);

                // The response key must be independent of the mTLS/JWS key
                PublicKey x5cKey = ListUtils.first(x509CertificateChain).getPublicKey();
                // Compares the leaf modulus with the response key's; the cast holds because the
                // same leaf key was checked to be RSA above.
                if (Values.equal(((RSAPublicKey) x5cKey).getModulus(), responseKey.publicKey().getModulus())) {
                    throw new IllegalArgumentException("Installation response key is not independent");
                }

                return new RenewalInfo(privateKey, x509CertificateChain, responseKey);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Loads the response-decryption key from whichever storage mode is present
    public Payload loadResponseKey(KeyStore keyStore, String pendingAlias)
        throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        // Presence flags for each storage mode. Example: the response-hmac alias plus the wrapped
        // file is the HMAC mode, and the wrapped file alone is the mode that wraps with the mTLS
        // key. response-jwe together with the file is a conflict and yields null.
        boolean keyStoreResponseKey = keyStore.containsAlias("emf.installation.response-jwe.v1");
        boolean keyStorageResponseWrapKey = keyStore.containsAlias("emf.installation.response-wrap.v1");
        boolean keyStorageResponseHmacKey = keyStore.containsAlias("emf.installation.response-hmac.v1");
        boolean wrappedFileResponseKey = this.wrappedKeyStorage != null && this.wrappedKeyStorage.file.isFile();

        // Only one storage mode may be present
        if (keyStoreResponseKey && (keyStorageResponseWrapKey || keyStorageResponseHmacKey || wrappedFileResponseKey)) {
            Log.warn("Conflicting response-key storage modes");
            return null;
        }

        if (keyStorageResponseWrapKey && keyStorageResponseHmacKey) {
            Log.warn("Conflicting response-key wrappers");
            return null;
        }

        // Keystore mode: an RSA key stored directly under response-jwe, usable only from API
        // VANILLA_ICE_CREAM, validated for RESPONSE_DECRYPTION and returned as a RenewalInfo.
        if (keyStoreResponseKey) {
            if (this.apiLevel < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Log.fatal(Messages.format(this.apiLevel, "Android API ", " cannot authorize explicit OAEP MGF1-SHA-256; enrollment is disabled"));
                return null;
            }

            Key key = keyStore.getKey("emf.installation.response-jwe.v1", null);
            PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
            if (privateKey == null) {
                Log.warn("Response private key is missing");
                return null;
            }

            Certificate keyStoreResponseCertificate = keyStore.getCertificate("emf.installation.response-jwe.v1");
            PublicKey keyStoreResponseCertificateKey = keyStoreResponseCertificate != null ? keyStoreResponseCertificate.getPublicKey() : null;
            RSAPublicKey publicKey = keyStoreResponseCertificateKey instanceof RSAPublicKey ? ((RSAPublicKey) keyStoreResponseCertificateKey) : null;
            if (publicKey == null) {
                Log.warn("Response public key is missing");
                return null;
            }

            this.validateRsaKey(privateKey, publicKey, KeyUsage.RESPONSE_DECRYPTION);
            return new RenewalInfo(privateKey, publicKey);
        }

        ResponseWrapper wrapperBase;

        // Wrap-key mode needs both the keystore secret key and the file; the file is read back
        // through an AesResponseWrapper built on that key.
        if (keyStorageResponseWrapKey) {
            if (!wrappedFileResponseKey) {
                Log.warn("Wrapped response-key material is incomplete");
                return null;
            }
            if (this.wrappedKeyStorage == null) {
                Log.error("Wrapped response-key storage is unavailable");
                return null;
            }

            this.wrappedKeyStorage.clear();

            Key key = keyStore.getKey("emf.installation.response-wrap.v1", null);
            SecretKey wrappingKey = key instanceof SecretKey ? ((SecretKey) key) : null;
            if (wrappingKey != null) {
                wrapperBase = new AesResponseWrapper(1, wrappingKey, this.random);
            } else {
                Log.warn("Response wrapping key is missing");
                return null;
            }
        } else if (keyStorageResponseHmacKey) {
            if (!wrappedFileResponseKey) {
                Log.warn("HMAC response-key material is incomplete");
                return null;
            }
            if (this.wrappedKeyStorage == null) {
                Log.error("Wrapped response-key storage is unavailable");
                return null;
            }

            this.wrappedKeyStorage.clear();

            Key key = keyStore.getKey("emf.installation.response-hmac.v1", null);
            SecretKey hmacKey = key instanceof SecretKey ? ((SecretKey) key) : null;
            if (hmacKey == null) {
                Log.warn("Response HMAC key is missing");
                return null;
            }
            this.validateHmacKey(hmacKey);

            Certificate certificate = keyStore.getCertificate(validatePendingAlias(keyStore, pendingAlias));
            PublicKey certificateKey = certificate != null ? certificate.getPublicKey() : null;
            RSAPublicKey publicKey = certificateKey instanceof RSAPublicKey ? ((RSAPublicKey) certificateKey) : null;

            if (publicKey == null) {
                Log.warn("mTLS public key is missing");
                return null;
            }

            wrapperBase = new HmacResponseWrapper(hmacKey, publicKey, this.random);
        } else if (wrappedFileResponseKey) {
            if (this.wrappedKeyStorage == null) {
                Log.error("Wrapped response-key storage is unavailable");
                return null;
            }

            this.wrappedKeyStorage.clear();

            String aliasName = validatePendingAlias(keyStore, pendingAlias);
            Key key = keyStore.getKey(aliasName, null);
            PrivateKey mtlsPrivateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
            if (mtlsPrivateKey == null) {
                Log.warn("mTLS private key is missing");
                return null;
            }
            Certificate certificate = keyStore.getCertificate(aliasName);
            PublicKey certificateKey = certificate != null ? certificate.getPublicKey() : null;
            RSAPublicKey publicKey = certificateKey instanceof RSAPublicKey ? ((RSAPublicKey) certificateKey) : null;

            if (publicKey == null) {
                Log.warn("mTLS public key is missing");
                return null;
            }
            this.validateRsaKey(mtlsPrivateKey, publicKey, KeyUsage.MTLS_JWS);

            wrapperBase = new RsaResponseWrapper(mtlsPrivateKey, publicKey);
        } else {
            Log.warn("Response-decryption key is missing");
            return null;
        }

        // Every file-based mode returns the same storage together with the wrapper chosen above.
        return new KeyCandidate(this.wrappedKeyStorage, wrapperBase);
    }

    // Loads and validates a freshly generated attested key
    public AttestedKey loadAttestedKey(KeyStore keyStore, String alias, KeyPair expectedKeyPair, KeyUsage keyUsage)
        throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        Key key = keyStore.getKey(alias, null);
        PrivateKey privateKey = key instanceof PrivateKey ? ((PrivateKey) key) : null;
        if (privateKey == null) {
            Log.warn("Generated private key is missing");
            return null;
        }

        Certificate keyStoreCertificate = keyStore.getCertificate(alias);
        PublicKey publicKey = keyStoreCertificate != null ? keyStoreCertificate.getPublicKey() : null;
        RSAPublicKey keyStoreCertificatePublicKey = publicKey instanceof RSAPublicKey ? ((RSAPublicKey) publicKey) : null;
        if (keyStoreCertificatePublicKey == null) {
            Log.warn("Generated public key is missing");
            return null;
        }
        byte[] keyStoreCertificateKey = keyStoreCertificatePublicKey.getEncoded();

        byte[] keyPairPublic = expectedKeyPair.getPublic().getEncoded();
        // The keystore entry must hold exactly the public key the generator returned, so any other
        // write to the alias in between shows up as a mismatch.
        if (!Arrays.equals(keyStoreCertificateKey, keyPairPublic)) {
            Log.error("Generated key does not match Android Keystore entry");
            return null;
        }

        this.validateRsaKey(privateKey, keyStoreCertificatePublicKey, keyUsage);

        Certificate[] certificateChain = keyStore.getCertificateChain(alias);
        if (certificateChain == null) {
            Log.warn("Android Key Attestation chain is missing");
            return null;
        }

        ArrayList<X509Certificate> chain = new ArrayList<>(certificateChain.length);
        for (Certificate certificate : certificateChain) {
            chain.add((X509Certificate) certificate);
        }
        // Lengths 2 through 8 pass; a length of 1, or of 9 or more, logs and returns null.
        if (chain.size() < 2 || chain.size() >= 9) {
            Log.error("Android Key Attestation chain length is invalid");
            return null;
        }
        if (!Arrays.equals(ListUtils.first(chain).getPublicKey().getEncoded(), keyStoreCertificatePublicKey.getEncoded())) {
            Log.error("Android Key Attestation leaf does not match generated key");
            return null;
        }

        // The leaf must carry the attestation extension; findActiveAlias uses the same OID to tell
        // a pending key from an issued one.
        if (ListUtils.first(chain).getExtensionValue("1.3.6.1.4.1.11129.2.1.17") == null) {
            Log.error("Android Key Attestation extension is missing");
            return null;
        }

        return new AttestedKey(privateKey, keyStoreCertificatePublicKey, chain);
    }

    /**
     * Clears both identity slots, all three response-key aliases and the wrapped file. Keystore
     * errors propagate unwrapped through deleteAlias, and a file that exists but cannot be deleted
     * throws KeyStorageException, so the failure paths that must not mask another error wrap this
     * call in catch blocks.
     */
    public void deleteInstallationEntries(KeyStore keyStore) {
        for (String alias : IDENTITY_ALIASES) {
            deleteAlias(keyStore, alias);
        }
        deleteAlias(keyStore, "emf.installation.response-jwe.v1");
        deleteAlias(keyStore, "emf.installation.response-wrap.v1");
        deleteAlias(keyStore, "emf.installation.response-hmac.v1");
        WrappedKeyFile wrappedFile = this.wrappedKeyStorage;
        if (wrappedFile != null) {
            File file = wrappedFile.file;
            if (file.exists() && !file.delete()) {
                throw new KeyStorageException("Unable to remove incomplete wrapped response key", null);
            }
        }
    }

    /**
     * On API S and later, both as configured and at runtime, the security level must be TEE or
     * StrongBox; earlier levels use isInsideSecureHardware. A failed check logs an error and
     * returns without throwing.
     */
    public void requireHardwareBacked(KeyInfo keyInfo) {
        boolean hardwareBacked;

        if (this.apiLevel >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int securityLevel = keyInfo.getSecurityLevel();
            hardwareBacked = true;

            if (securityLevel != KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT && securityLevel != KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                Log.error("Android Keystore key is not TEE/StrongBox hardware-backed");
                return;
            }
        } else {
            hardwareBacked = keyInfo.isInsideSecureHardware();
        }

        if (!hardwareBacked) {
            Log.error("Android Keystore key is not hardware-backed");
        }
    }

    /**
     * Reads the key's KeyInfo through the AndroidKeyStore SecretKeyFactory, then checks in order:
     * not exportable, generated rather than imported, 256 bits, no user authentication, sign
     * purpose, SHA-256 allowed, hardware backing. Each failed check logs and returns, so the
     * checks after it are skipped.
     */
    public void validateHmacKey(SecretKey key)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
        KeySpec keySpec = secretKeyFactory.getKeySpec(key, KeyInfo.class);
        KeyInfo keyInfo = keySpec instanceof KeyInfo ? ((KeyInfo) keySpec) : null;
        if (keyInfo != null) {
            if (key.getEncoded() != null) {
                Log.error("Android Keystore HMAC key unexpectedly exported");
                return;
            }
            if (keyInfo.getOrigin() != KeyProperties.ORIGIN_GENERATED) {
                Log.error("Android Keystore HMAC key was not generated on this installation");
                return;
            }
            if (keyInfo.getKeySize() != 256) {
                Log.error("Response HMAC key size is invalid");
                return;
            }
            if (keyInfo.isUserAuthenticationRequired()) {
                Log.error("Response HMAC key unexpectedly requires user authentication");
                return;
            }
            if ((keyInfo.getPurposes() & KeyProperties.PURPOSE_SIGN) != KeyProperties.PURPOSE_SIGN) {
                Log.error("Response HMAC key purpose is invalid");
                return;
            }

            String[] digests = keyInfo.getDigests();
            if (SecureUtils.indexOf(digests, KeyProperties.DIGEST_SHA256) < 0) {
                Log.error("Response HMAC key does not authorize SHA-256");
                return;
            }

            this.requireHardwareBacked(keyInfo);
        } else {
            Log.warn("Android Keystore HMAC KeyInfo is unavailable");
        }
    }

    /**
     * Checks the public key parameters first, then the private key's KeyInfo: not exportable,
     * generated on device, size equal to the modulus bit length, no user authentication, every
     * purpose bit of keyUsage, SHA-256, then usage-specific paddings and hardware backing.
     * Example: a 3072-bit key with exponent 65537 passes the first two checks, and a 4096-bit key
     * stops at the first.
     */
    public void validateRsaKey(PrivateKey privateKey, RSAPublicKey publicKey, KeyUsage keyUsage)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        if (!RsaParams.SUPPORTED_MODULUS_SIZES.contains(publicKey.getModulus().bitLength())) {
            Log.error("RSA device identity must be exactly 2048 or 3072 bits");
            return;
        }
        if (!Values.equal(publicKey.getPublicExponent(), RsaParams.PUBLIC_EXPONENT)) {
            Log.error("RSA exponent must be 65537");
            return;
        }

        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
        KeyInfo keyInfo = keyFactory.getKeySpec(privateKey, KeyInfo.class);

        if (privateKey.getEncoded() != null) {
            Log.error("Android Keystore private key unexpectedly exported");
            return;
        }
        if (keyInfo.getOrigin() != KeyProperties.ORIGIN_GENERATED) {
            Log.error("Android Keystore key was not generated on this installation");
            return;
        }
        // The KeyInfo size must equal the modulus bit length, for example 2048 and 2048, which
        // ties the private key to the public key's size.
        if (keyInfo.getKeySize() != publicKey.getModulus().bitLength()) {
            Log.error("Android Keystore key size is invalid");
            return;
        }
        if (keyInfo.isUserAuthenticationRequired()) {
            Log.error("Android Keystore key unexpectedly requires user authentication");
            return;
        }
        // Every requested purpose bit must be set. Example: if keyUsage.purposes is SIGN|VERIFY
        // and the key has only SIGN, the AND yields SIGN, which differs, and the check fails.
        if ((keyInfo.getPurposes() & keyUsage.purposes) != keyUsage.purposes) {
            Log.error("Android Keystore key purpose is invalid");
            return;
        }

        String[] digests = keyInfo.getDigests();
        if (SecureUtils.indexOf(digests, KeyProperties.DIGEST_SHA256) < 0) {
            Log.error("Android Keystore key does not authorize SHA-256");
            return;
        }

        // mTLS/JWS keys must also allow raw digest input, PSS and PKCS#1 signatures, and
        // no-padding and PKCS#1 encryption, the same settings createAttestedKeyPair applied.
        if (keyUsage == KeyUsage.MTLS_JWS) {

            if (SecureUtils.indexOf(keyInfo.getDigests(), KeyProperties.DIGEST_NONE) < 0) {
                Log.error("mTLS key does not authorize raw TLS digest input");
                return;
            }

            String[] signaturePaddings = keyInfo.getSignaturePaddings();
            if (SecureUtils.indexOf(signaturePaddings, KeyProperties.SIGNATURE_PADDING_RSA_PSS) < 0) {
                Log.error("mTLS/JWS key does not authorize RSA-PSS");
                return;
            }

            if (SecureUtils.indexOf(keyInfo.getSignaturePaddings(), KeyProperties.SIGNATURE_PADDING_RSA_PKCS1) < 0) {
                Log.error("mTLS key does not authorize the Conscrypt TLS signing path");
                return;
            }

            String[] encryptionPaddings = keyInfo.getEncryptionPaddings();
            if (SecureUtils.indexOf(encryptionPaddings, KeyProperties.ENCRYPTION_PADDING_NONE) < 0) {
                Log.error("mTLS key does not authorize the Conscrypt raw RSA signing path");
                return;
            }

            if (SecureUtils.indexOf(keyInfo.getEncryptionPaddings(), KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1) < 0) {
                Log.error("mTLS key does not authorize the Conscrypt RSA/PKCS#1 cipher path");
                return;
            }
        } else {

            // Every other usage is treated as response decryption: OAEP must be allowed and the
            // API level must reach VANILLA_ICE_CREAM.
            if (SecureUtils.indexOf(keyInfo.getEncryptionPaddings(), KeyProperties.ENCRYPTION_PADDING_RSA_OAEP) < 0) {
                Log.error("Response key does not authorize RSA-OAEP");
                return;
            }
            if (this.apiLevel < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Log.fatal(Messages.format(this.apiLevel, "Android API ", " cannot authorize explicit OAEP MGF1-SHA-256; enrollment is disabled"));
                return;
            }
        }

        this.requireHardwareBacked(keyInfo);
    }

    /**
     * ENROLL, REJECT_INVALID and REENROLL_INCOMPATIBLE are the names the checks above give to
     * Missing, Incomplete and Corrupt.
     */
    public enum IdentityState {
        Missing,
        Active,
        RenewalBlocked,
        RenewalFailed,
        Corrupt,
        Incomplete;

        /**
         * The aliases are static fields, not extra constants, so values() still yields six entries
         * and a switch must use the constant names.
         */
        public static final IdentityState ENROLL = Missing;
        public static final IdentityState REJECT_INVALID = Incomplete;
        public static final IdentityState REENROLL_INCOMPATIBLE = Corrupt;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unwrapped.
        // Callers write throw sneakyThrow(x) only to satisfy the compiler; the method never
        // returns.
        throw (T) thrown;
    }
}
