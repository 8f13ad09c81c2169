/*
 * Pairing progress steps, with WAITING_FOR_P_KEY as the single value.
 */
package unnamed;

public enum PairingStep {
    WAITING_FOR_P_KEY
}
