/*
 * Carries a server challenge with its id, server time, clock offset and expiry on the local clock;
 * close does nothing.
 */
package unnamed;

public final class BootstrapChallenge implements AutoCloseable {
    public final String challengeId;
    /**
     * Unpadded base64url; CertificateStore decodes it with padding refused.
     */
    public final String challengeBase64Url;
    public final long serverTimeMs;
    public final long clockOffsetMs;
    /**
     * CertificateStore refuses the challenge once now reaches this value.
     */
    public final long localExpiresAtMs;

    public BootstrapChallenge(String challengeId, String challengeBase64Url, long serverTimeMs, long clockOffsetMs, long localExpiresAtMs) {
        this.challengeId = challengeId;
        this.challengeBase64Url = challengeBase64Url;
        this.serverTimeMs = serverTimeMs;
        this.clockOffsetMs = clockOffsetMs;
        this.localExpiresAtMs = localExpiresAtMs;
    }

    @Override
    public void close() {
    }
}
