/*
 * An interface with an empty body, so there is nothing to implement.
 */
package unnamed;

public interface RetryDelay {
}
