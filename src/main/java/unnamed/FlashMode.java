/*
 * Two kinds of firmware operation; FlashRepository sends the constant's name as the mode.
 */
package unnamed;

public enum FlashMode {
    FLASH, RESTORE
}
