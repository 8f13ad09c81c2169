/*
 * Kinds of GATT operation that BleConnection awaits one at a time.
 */
package unnamed;

public enum BleOperation {
    CONNECT,
    MTU,
    SERVICES,
    NOTIFICATIONS,
    DEVICE_NAME,
    WRITE
}
