/*
 * Returns a node's coordinates, and calls Checks.checkFailed first when they are null.
 */
package unnamed;

public abstract class NodeUtils {
    public static NodeCoordinates requireCoordinates(final State node) {
        if (node.coordinates == null) {
            Checks.checkFailed("Node has no coordinates");
        }
        return node.coordinates;
    }
}
