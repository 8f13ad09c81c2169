/*
 * An immutable pair of counts; as a data class it gets generated equals and copy.
 */
package unnamed

data class Quota(val flashCount: Int, val restoreCount: Int)
