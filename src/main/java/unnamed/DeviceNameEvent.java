/*
 * BLE event that carries one device name, fixed at construction.
 */
package unnamed;

public final class DeviceNameEvent extends BleEvent {
    public final String name;

    public DeviceNameEvent(final String name) {
        this.name = name;
    }
}
