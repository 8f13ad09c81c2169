package unnamed;

/** What a GATT callback of a BleConnection turns into. */
public abstract class BleEvent {
}
