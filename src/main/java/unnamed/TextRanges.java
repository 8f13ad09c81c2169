package unnamed;

/**
 * A text range packed in a long: start in the high half, end in the low half.
 */
public abstract class TextRanges {
    public static long of(final int start, final int end) {
        return ((long) start << 32) | (end & 0xffffffffL);
    }

    public static int start(final long range) {
        return (int) (range >> 32);
    }

    public static int end(final long range) {
        return (int) range;
    }

    public static boolean equal(final long first, final long second) {
        return first == second;
    }
}
