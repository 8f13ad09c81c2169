/*
 * Registers one JCA provider whose services each build a matching SPI, all sharing the static
 * ENTRIES map. The generators put keys there under the spec's alias, Store reads and removes them,
 * and the signature, cipher and MAC engines unwrap a stored key through inner() and pass the work
 * to an engine looked up by algorithm name. Unlike the device keystore, which keeps its keys
 * between runs, each install() empties ENTRIES.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the device's hardware-backed Android Keystore, which Robolectric lacks: a JCA
 * provider named "AndroidKeyStore" doing the key work in software. Its keys never leave it
 * (getEncoded() is null) but sign, decrypt and MAC through it for the purposes they were made
 * with; an RSA key made with an attestation challenge gets a chain from a stand-in attestation
 * root whose leaf carries the key attestation extension; KeyInfo reports what the key was made
 * with, generated in a trusted environment. The device has no StrongBox. Tests and the start call
 * install().
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    // The device's keystore: one for every KeyStore instance
    static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    static KeyPair rootKey;
    static X509Certificate root;

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Android Keystore stand-in");
        this.service("KeyStore", NAME);
        this.service("KeyPairGenerator", "RSA");
        this.service("KeyGenerator", "HmacSHA256");
        this.service("KeyFactory", "RSA");
        this.service("SecretKeyFactory", "HmacSHA256");
        this.service("Signature", "SHA256withRSA");
        this.service("Signature", "RSASSA-PSS");
        this.service("Signature", "NONEwithRSA");
        this.service("Cipher", "RSA");
        this.service("Mac", "HmacSHA256");
    }

    // Installs the provider with an empty keystore, after the platform's own providers, as on a device
    public static synchronized void install() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private void service(final String type, final String algorithm) {
        this.putService(new Service(this, type, algorithm, type + "." + algorithm, null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                switch (type) {
                    case "KeyStore": return new Store();
                    case "KeyPairGenerator": return new RsaGenerator();
                    case "KeyGenerator": return new HmacGenerator();
                    case "KeyFactory": return new InfoFactory();
                    case "SecretKeyFactory": return new SecretInfoFactory();
                    case "Signature": return new KeySignature(algorithm);
                    case "Cipher": return new RsaCipher();
                    default: return new HmacMac();
                }
            }
        });
    }

    static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(final Key key, final Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    // A key held inside the keystore, with what it was made with
    static class StoreKey implements Key {
        final Key inner;
        final KeyGenParameterSpec spec;
        final int origin;
        final int size;

        StoreKey(final Key inner, final KeyGenParameterSpec spec, final int origin, final int size) {
            this.inner = inner;
            this.spec = spec;
            this.origin = origin;
            this.size = size;
        }

        @Override
        public String getAlgorithm() {
            return this.inner.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    static final class StorePrivateKey extends StoreKey implements PrivateKey, RSAKey {
        StorePrivateKey(final Key inner, final KeyGenParameterSpec spec, final int origin, final int size) {
            super(inner, spec, origin, size);
        }

        @Override
        public BigInteger getModulus() {
            return ((RSAKey) this.inner).getModulus();
        }
    }

    static final class StoreSecretKey extends StoreKey implements SecretKey {
        StoreSecretKey(final Key inner, final KeyGenParameterSpec spec, final int origin, final int size) {
            super(inner, spec, origin, size);
        }
    }

    // The software key behind a keystore key, if the key was made for the purpose
    static Key inner(final Key key, final int purpose) throws InvalidKeyException {
        if (!(key instanceof StoreKey)) {
            throw new InvalidKeyException("Not an Android Keystore key");
        }
        if ((((StoreKey) key).spec.getPurposes() & purpose) == 0) {
            throw new InvalidKeyException("Incompatible purpose");
        }
        return ((StoreKey) key).inner;
    }

    static KeySpec keyInfo(final Key key, final Class<?> specClass) throws InvalidKeySpecException {
        if (!(key instanceof StoreKey) || !specClass.isAssignableFrom(KeyInfo.class)) {
            throw new InvalidKeySpecException("Only KeyInfo is available for Android Keystore keys");
        }
        final StoreKey storeKey = (StoreKey) key;
        final KeyGenParameterSpec spec = storeKey.spec;
        return new KeyInfo(spec.getKeystoreAlias(), true, storeKey.origin, storeKey.size, spec.getKeyValidityStart(),
            spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
            spec.getSignaturePaddings(), spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
            spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(), true,
            spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
            spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
            KeyProperties.UNRESTRICTED_USAGE_COUNT);
    }

    static synchronized KeyPair root() throws GeneralSecurityException {
        if (root == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rootKey = generator.generateKeyPair();
            final X500Principal name = new X500Principal("CN=Android Keystore stand-in attestation root");
            root = DerEncoder.certificate(name, rootKey.getPublic(), BigInteger.ONE, new Date(0), new Date(4_102_444_800_000L), name,
                rootKey.getPrivate(), DerEncoder.basicConstraints(true));
        }
        return rootKey;
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            final Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            final Entry entry = ENTRIES.get(alias);
            return entry != null && entry.chain != null ? entry.chain.clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            final Certificate[] chain = this.engineGetCertificateChain(alias);
            return chain != null ? chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            final Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.created : null;
        }

        // A key of this keystore keeps what it was made with; another key is imported
        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
            // Only RSA private keys can be imported here, since any other key fails the RSAKey
            // cast, and the password is ignored; the platform keystore also imports EC and secret
            // keys and rejects a non-empty password.
            final Key stored = key instanceof StoreKey ? key : new StorePrivateKey(key, new KeyGenParameterSpec.Builder(alias, 0).build(),
                KeyProperties.ORIGIN_IMPORTED, ((RSAKey) key).getModulus().bitLength());
            ENTRIES.put(alias, new Entry(stored, chain != null ? chain.clone() : null));
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("Trusted certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate certificate) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue().chain != null && entry.getValue().chain[0].equals(certificate)) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("Android Keystore cannot be exported");
        }

        /**
         * The stream and password are ignored here, while the platform keystore rejects a non-null
         * stream; loading neither reads nor clears ENTRIES.
         */
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override
        public void initialize(final int keySize, final SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            this.spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            final KeyGenParameterSpec spec = this.spec;
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("No StrongBox on this device");
            }
            try {
                final RSAKeyGenParameterSpec rsa = spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec
                    ? (RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()
                    : new RSAKeyGenParameterSpec(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, RSAKeyGenParameterSpec.F4);
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(rsa);
                final KeyPair pair = generator.generateKeyPair();
                final X500Principal subject = spec.getCertificateSubject();
                final byte[] challenge = spec.getAttestationChallenge();
                final X509Certificate[] chain;
                if (challenge == null) {
                    chain = new X509Certificate[]{DerEncoder.certificate(subject, pair.getPublic(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, pair.getPrivate())};
                } else {
                    // KeyDescription: versions, TrustedEnvironment levels, the challenge, no unique id, empty authorization lists
                    final byte[] version = DerEncoder.integer(BigInteger.valueOf(300));
                    final byte[] level = DerEncoder.tlv(0x0a, new byte[]{1});
                    final byte[] description = DerEncoder.seq(version, level, version, level, DerEncoder.tlv(0x04, challenge),
                        DerEncoder.tlv(0x04), DerEncoder.seq(), DerEncoder.seq());
                    final KeyPair rootKey = root();
                    chain = new X509Certificate[]{DerEncoder.certificate(subject, pair.getPublic(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), root.getSubjectX500Principal(), rootKey.getPrivate(),
                        DerEncoder.extension(ATTESTATION_OID, false, description)), root};
                }
                final StorePrivateKey privateKey = new StorePrivateKey(pair.getPrivate(), spec, KeyProperties.ORIGIN_GENERATED, rsa.getKeysize());
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(privateKey, chain));
                return new KeyPair(chain[0].getPublicKey(), privateKey);
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Key generation failed", e);
            }
        }
    }

    public static final class HmacGenerator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(final int keySize, final SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            this.spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            final int size = this.spec.getKeySize() > 0 ? this.spec.getKeySize() : 256;
            final byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            final StoreSecretKey key = new StoreSecretKey(new SecretKeySpec(bytes, "HmacSHA256"), this.spec, KeyProperties.ORIGIN_GENERATED, size);
            ENTRIES.put(this.spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    public static final class InfoFactory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> specClass) throws InvalidKeySpecException {
            return specClass.cast(keyInfo(key, specClass));
        }

        @Override
        protected PublicKey engineGeneratePublic(final KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated or imported through the KeyStore");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(final KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated or imported through the KeyStore");
        }

        @Override
        protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are generated or imported through the KeyStore");
        }
    }

    public static final class SecretInfoFactory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(final SecretKey key, final Class<?> specClass) throws InvalidKeySpecException {
            return keyInfo(key, specClass);
        }

        @Override
        protected SecretKey engineGenerateSecret(final KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated or imported through the KeyStore");
        }

        @Override
        protected SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are generated or imported through the KeyStore");
        }
    }

    public static final class KeySignature extends SignatureSpi {
        final String algorithm;
        AlgorithmParameterSpec params;
        Signature delegate;

        KeySignature(final String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {
            final Key inner = inner(key, KeyProperties.PURPOSE_SIGN);
            try {
                this.delegate = Signature.getInstance(this.algorithm);
                if (this.params != null) {
                    this.delegate.setParameter(this.params);
                }
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            this.delegate.initSign((PrivateKey) inner);
        }

        // Public keys leave the keystore and are verified by the platform's providers
        @Override
        protected void engineInitVerify(final PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Not an Android Keystore key");
        }

        @Override
        protected void engineUpdate(final byte b) throws SignatureException {
            this.delegate.update(b);
        }

        @Override
        protected void engineUpdate(final byte[] bytes, final int offset, final int length) throws SignatureException {
            this.delegate.update(bytes, offset, length);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return this.delegate.sign();
        }

        @Override
        protected boolean engineVerify(final byte[] signature) throws SignatureException {
            return this.delegate.verify(signature);
        }

        @Override
        protected void engineSetParameter(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
            this.params = params;
            if (this.delegate != null) {
                this.delegate.setParameter(params);
            }
        }

        @Override
        @Deprecated
        protected void engineSetParameter(final String param, final Object value) {
            throw new InvalidParameterException("Not supported");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(final String param) {
            throw new InvalidParameterException("Not supported");
        }
    }

    public static final class RsaCipher extends CipherSpi {
        String mode = "ECB";
        String padding = "PKCS1Padding";
        Cipher delegate;

        @Override
        protected void engineSetMode(final String mode) {
            this.mode = mode;
        }

        @Override
        protected void engineSetPadding(final String padding) {
            this.padding = padding;
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(final int inputLength) {
            return this.delegate.getOutputSize(inputLength);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return this.delegate != null ? this.delegate.getParameters() : null;
        }

        @Override
        protected void engineInit(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException {
            try {
                this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        // Encrypting with the private key is raw signing to the keystore
        @Override
        protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            final boolean encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
            final Key inner = inner(key, encrypt ? KeyProperties.PURPOSE_SIGN : KeyProperties.PURPOSE_DECRYPT);
            try {
                this.delegate = Cipher.getInstance("RSA/" + this.mode + "/" + this.padding);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            this.delegate.init(opmode, inner, params, random);
        }

        @Override
        protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params != null) {
                throw new InvalidAlgorithmParameterException("Pass parameters as an AlgorithmParameterSpec");
            }
            this.engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(final byte[] input, final int offset, final int length) {
            return this.delegate.update(input, offset, length);
        }

        @Override
        protected int engineUpdate(final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset)
            throws ShortBufferException {
            return this.delegate.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(final byte[] input, final int offset, final int length) throws IllegalBlockSizeException, BadPaddingException {
            return this.delegate.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return this.delegate.doFinal(input, offset, length, output, outputOffset);
        }
    }

    public static final class HmacMac extends MacSpi {
        Mac delegate;

        @Override
        protected int engineGetMacLength() {
            return 32;
        }

        @Override
        protected void engineInit(final Key key, final AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
            final Key inner = inner(key, KeyProperties.PURPOSE_SIGN);
            try {
                this.delegate = Mac.getInstance("HmacSHA256");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            this.delegate.init(inner, params);
        }

        @Override
        protected void engineUpdate(final byte b) {
            this.delegate.update(b);
        }

        @Override
        protected void engineUpdate(final byte[] bytes, final int offset, final int length) {
            this.delegate.update(bytes, offset, length);
        }

        @Override
        protected byte[] engineDoFinal() {
            return this.delegate.doFinal();
        }

        @Override
        protected void engineReset() {
            this.delegate.reset();
        }
    }
}
