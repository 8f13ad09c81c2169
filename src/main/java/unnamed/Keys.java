package unnamed;

/**
 * Enum with exactly one constant, SCALE, and no other members.
 */
public enum Keys {
    SCALE
}
