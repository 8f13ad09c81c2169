/*
 * A BleEvent subtype that adds no fields or behavior.
 */
package unnamed;

public final class ServicesEvent extends BleEvent {
}
