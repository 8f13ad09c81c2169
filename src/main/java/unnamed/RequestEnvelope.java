/*
 * The fields of a completed renewal as RenewalRequest returns them: ids and validity window from
 * the response, and issuedAt from the client clock.
 */
package unnamed;

import java.time.Instant;

public final class RequestEnvelope {
    public final String installationId;
    public final String certificateSerial;
    public final Instant notBefore;
    public final Instant expiresAt;
    public final String attestationLevel;
    /**
     * Taken from the client's clock just before installation, not sent by the server.
     */
    public final Instant issuedAt;

    public RequestEnvelope(String installationId, String certificateSerial, Instant notBefore, Instant expiresAt, String attestationLevel, Instant issuedAt) {
        this.installationId = installationId;
        this.certificateSerial = certificateSerial;
        this.notBefore = notBefore;
        this.expiresAt = expiresAt;
        this.attestationLevel = attestationLevel;
        this.issuedAt = issuedAt;
    }
}
