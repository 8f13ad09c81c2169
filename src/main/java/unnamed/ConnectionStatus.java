/*
 * States given to a BleConnection's status listener; fail reports FAILED.
 */
package unnamed;

public enum ConnectionStatus {
    IDLE, RECEIVED_VEHICLE_DATA, FAILED
}
