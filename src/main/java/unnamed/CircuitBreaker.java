/*
 * Marker interface with no methods, passed to CoreFunctions.render.
 */
package unnamed;

public interface CircuitBreaker {
}
