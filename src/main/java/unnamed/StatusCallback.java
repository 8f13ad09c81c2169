/*
 * Single-method callback that receives one untyped signal object.
 */
package unnamed;

public interface StatusCallback {
    void emit(Object signal);
}
