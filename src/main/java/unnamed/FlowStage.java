/*
 * Three stages of the flow, from security check to BLE connection.
 */
package unnamed;

public enum FlowStage {
    SECURITY_CHECK, LICENSE_AUTHORIZATION, BLE_CONNECTION
}
