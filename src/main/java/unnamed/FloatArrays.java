/*
 * Checks the first 16 entries of a float array against a 4x4 identity matrix.
 */
package unnamed;

public abstract class FloatArrays {
    /** True for a 4x4 identity matrix. */
    public static boolean isIdentity(final float[] matrix) {
        for (int i = 0; i < 16; i++) {
            // Only indices 0, 5, 10 and 15 satisfy i % 5 == 0; they must be 1, and all others 0.
            if (matrix[i] != (i % 5 == 0 ? 1.0f : 0.0f)) {
                return false;
            }
        }
        return true;
    }
}
