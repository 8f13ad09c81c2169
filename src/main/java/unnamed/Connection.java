package unnamed;

/** A connection announced to a PendingDrainCallback. */
public interface Connection {
}
