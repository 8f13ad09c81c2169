/*
 * Three sub-states of an ongoing flash.
 */
package unnamed;

public enum FlashPhaseStatus {
    WRITING, CRC, RESETTING
}
