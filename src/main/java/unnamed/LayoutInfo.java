/*
 * Declares no members; it serves only as a common type.
 */
package unnamed;

public interface LayoutInfo {
}
