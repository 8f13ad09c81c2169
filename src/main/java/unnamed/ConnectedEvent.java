/*
 * Event a BleConnection emits when GATT reports a successful connection.
 */
package unnamed;

public final class ConnectedEvent extends BleEvent {
}
