package unnamed;

/** Names the action an ActionRunner runs. */
public interface ActionKey {
}
