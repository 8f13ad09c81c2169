/*
 * Single entry point that runs a keyed action against a scope.
 */
package unnamed;

public interface ActionRunner {
    void run(ValueSource source, ActionKey key, ScopeHolder scope);
}
