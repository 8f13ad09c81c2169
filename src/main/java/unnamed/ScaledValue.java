/*
 * A float value paired with the Scale it is expressed in.
 */
package unnamed;

public final class ScaledValue {
    public final float value;
    public final Scale unit;

    public ScaledValue(final float value, final Scale unit) {
        this.value = value;
        this.unit = unit;
    }
}
