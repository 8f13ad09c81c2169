package unnamed;

/** The scope an ActionRunner runs an action in. */
public interface ScopeHolder {
}
