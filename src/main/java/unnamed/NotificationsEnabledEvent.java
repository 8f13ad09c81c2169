/*
 * A BleEvent with no data, where its class alone marks the event.
 */
package unnamed;

public final class NotificationsEnabledEvent extends BleEvent {
}
