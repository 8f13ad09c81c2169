/*
 * Nine named steps of the flash flow, in declaration order.
 */
package unnamed;

public enum FlashPhase {
    SECURITY_CHECK, BLOCKED, HOME, SCAN, P_KEY, CATALOG, RISK_NOTICE, FLASHING, FAILURE
}
