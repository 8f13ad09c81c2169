package unnamed;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public final class CertificateStore {
    public final Context context;
    public final InstallationKeyManager store;

    public CertificateStore(Context context, InstallationKeyManager store) {
        this.context = context;
        this.store = store;
    }

    /**
     * Creates the installation keys attested over the challenge while the challenge is still valid
     * by the local clock, and gathers what the enroll request sends about them.
     */
    public AttestedKey createAttestedKey(BootstrapChallenge challenge, long nowMs) throws Exception {
        if (nowMs >= challenge.localExpiresAtMs) {
            throw new IllegalStateException("Bootstrap challenge is expired");
        }
        byte[] challengeBytes = Base64Url.decode(challenge.challengeBase64Url, false);
        InstallationKeys keys;
        try {
            keys = this.store.enroll(challengeBytes);
        } finally {
            SecureUtils.wipe(challengeBytes);
        }
        ArrayList<JsonString> chainPem = new ArrayList<>();
        for (X509Certificate certificate : keys.mtlsCertificateChain) {
            chainPem.add(new JsonString(CertificateSupport.toPem(certificate)));
        }
        JsonObject data = JsonSupport.objectOf(new KeyValue[]{
                new KeyValue("challengeId", new JsonString(challenge.challengeId)),
                new KeyValue("attestationChainPem", chainPem),
                new KeyValue("responseKeyId", new JsonString(keys.encryptionContext.keyId)),
                new KeyValue("responsePublicKey", new JsonString(Base64Url.encodeToString(keys.responseKey.publicKey().getEncoded()))),
                new KeyValue("responseKeyKind", new JsonString(keys.responseKeyKind.name()))});
        return new AttestedKey(new KeyMaterial(SigningAlgorithm.PS256, keys.mtlsPrivateKey, new ClientKeyReference(keys.mtlsPublicKey)), data);
    }
}
