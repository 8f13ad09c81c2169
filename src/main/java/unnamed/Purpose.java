/*
 * Two uses, SIGNATURE or ENCRYPTION, and no other values.
 */
package unnamed;

public enum Purpose {
    SIGNATURE,
    ENCRYPTION
}
