/*
 * Static array helpers: filling byte arrays with zeros, a linear search by equality, a copy that
 * honors a defaults mask, and a bounds-checked range copy.
 */
package unnamed;

import java.util.Arrays;

public abstract class SecureUtils {
    public static void zero(final byte[] data) {
        Arrays.fill(data, (byte) 0);
    }

    public static void wipe(final byte[] data) {
        Arrays.fill(data, (byte) 0);
    }

    /**
     * Returns the first index whose item matches by KotlinUtils.areEqual, or -1 when nothing
     * matches or the array is empty.
     */
    public static int indexOf(final Object[] items, final Object item) {
        for (int index = 0; index < items.length; index++) {
            if (KotlinUtils.areEqual(items[index], item)) {
                return index;
            }
        }
        return -1;
    }

    /** Kotlin's copyInto with its defaults mask: bit 1 destination offset 0, bit 2 start 0, bit 3 end at the source's size. */
    public static byte[] copyInto(final byte[] source, final byte[] destination, final int destinationOffset, final int startIndex, final int endIndex, final int defaults) {
        // Example: defaults 8 with start 2 copies source[2..length) to destinationOffset, and
        // defaults 14 copies the whole source to position 0.
        final int offset = (defaults & 2) != 0 ? 0 : destinationOffset;
        final int start = (defaults & 4) != 0 ? 0 : startIndex;
        final int end = (defaults & 8) != 0 ? source.length : endIndex;
        System.arraycopy(source, start, destination, offset, end - start);
        return destination;
    }

    public static byte[] copyOfRange(final int fromIndex, final int toIndex, final byte[] source) {
        // Arrays.copyOfRange would pad with zeros past the source's end. This check throws
        // instead, so the result never holds bytes the source lacked.
        if (toIndex > source.length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + source.length + ").");
        }
        return Arrays.copyOfRange(source, fromIndex, toIndex);
    }
}
