/*
 * No methods are declared here, so any class can implement it.
 */
package unnamed;

public interface RetryPredicate {
}
