/*
 * Immutable input to FlashRepository.flash, which puts the mode name, firmware id and both consent
 * flags into the authorization body.
 */
package unnamed;

public final class FlashRequest {
    public final FlashMode mode;
    public final CatalogItem firmware;
    public final boolean riskAccepted;
    public final boolean termsAccepted;

    public FlashRequest(final FlashMode mode, final CatalogItem firmware, final boolean riskAccepted, final boolean termsAccepted) {
        this.mode = mode;
        this.firmware = firmware;
        this.riskAccepted = riskAccepted;
        this.termsAccepted = termsAccepted;
    }
}
