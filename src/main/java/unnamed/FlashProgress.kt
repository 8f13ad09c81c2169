/*
 * Progress value that holds only a total byte count, with data-class equality.
 */
package unnamed

data class FlashProgress(val totalBytes: Long)
