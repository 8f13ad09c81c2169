/*
 * A one-method callback that receives a LayoutInfo through markStarted.
 */
package unnamed;

public interface PlacementListener {
    void markStarted(LayoutInfo instance);
}
