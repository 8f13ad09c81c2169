/*
 * A BleEvent holding notification bytes; it stores the given array itself, not a copy.
 */
package unnamed;

public final class NotificationEvent extends BleEvent {
    public final byte[] data;

    public NotificationEvent(final byte[] data) {
        this.data = data;
    }
}
