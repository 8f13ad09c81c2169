/*
 * A method-less interface, so implementers take on no contract here.
 */
package unnamed;

public interface ReflectionKey {
}
