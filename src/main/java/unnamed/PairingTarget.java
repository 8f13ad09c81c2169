/*
 * Holds the name and address strings of one pairing target.
 */
package unnamed;

public final class PairingTarget {
    public final String name;
    public final String address;

    public PairingTarget(final String name, final String address) {
        this.name = name;
        this.address = address;
    }
}
