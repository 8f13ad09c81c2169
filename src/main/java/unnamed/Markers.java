/*
 * A single shared sentinel object that nothing but itself equals.
 */
package unnamed;

public abstract class Markers {
    public static final Object DISPOSED = new Object();
}
