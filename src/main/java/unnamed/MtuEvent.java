/*
 * A BleEvent that carries the mtu int it was built with.
 */
package unnamed;

public final class MtuEvent extends BleEvent {
    public final int mtu;

    public MtuEvent(final int mtu) {
        this.mtu = mtu;
    }
}
