package unnamed;

public abstract class Log {
    public static void illegalState(final String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalArgument(final String message) {
        throw new IllegalArgumentException(message);
    }

    public static void noWhenBranchMatched() {
        throw new sn();
    }
}
