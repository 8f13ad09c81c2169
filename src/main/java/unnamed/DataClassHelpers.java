/*
 * Static helpers for data-class style code: one folds a float into a running hash code, and the
 * other finishes a string builder.
 */
package unnamed;

public abstract class DataClassHelpers {
    public static int hashStep(final float value, final int hash, final int multiplier) {
        return (hash + Float.hashCode(value)) * multiplier;
    }

    public static String appendAndClose(final StringBuilder sb, final float value, final char close) {
        sb.append(value);
        sb.append(close);
        return sb.toString();
    }
}
