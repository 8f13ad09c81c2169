/*
 * An empty interface, so implementing it requires no methods.
 */
package unnamed;

public interface NodeDelegate {
}
