/*
 * Base type that holds an attached flag and node coordinates.
 */
package unnamed;

public abstract class State {
    public boolean attached;
    public NodeCoordinates coordinates;
}
