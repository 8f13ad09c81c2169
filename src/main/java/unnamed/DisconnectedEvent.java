/*
 * BLE event with no fields; its type alone is the signal.
 */
package unnamed;

public final class DisconnectedEvent extends BleEvent {
}
