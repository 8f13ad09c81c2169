/*
 * Looks up the value that a TapNode's locals map holds for local.
 */
package unnamed;

public abstract class NodeLocals {
    public static Object currentValueOf(final TapNode node, final TapLocals local) {
        return node.locals.get(local);
    }
}
