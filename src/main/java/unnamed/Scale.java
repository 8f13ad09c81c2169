/*
 * Wraps one float value as its own Scale type.
 */
package unnamed;

public final class Scale {
    public final float value;

    public Scale(final float value) {
        this.value = value;
    }
}
