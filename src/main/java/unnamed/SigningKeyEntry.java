/*
 * Immutable pair of two untyped values.
 */
package unnamed;

public final class SigningKeyEntry {
    public final Object first;
    public final Object second;

    public SigningKeyEntry(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
