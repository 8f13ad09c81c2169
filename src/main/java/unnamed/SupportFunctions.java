package unnamed;

public abstract class SupportFunctions {
    /** Flags for a restart: a parameter known different is the same one again; static and force bits stay. */
    public static int updateChangedFlags(final int flags) {
        final int lowBits = flags & 0x12492492;
        final int highBits = flags & 0x24924924;
        return (flags & ~(0x12492492 | 0x24924924)) | lowBits | (highBits >> 1) | ((lowBits << 1) & highBits);
    }

    public static void checkState(final boolean value) {
        if (!value) {
            Checks.checkFailed("Check failed.");
        }
    }
}
