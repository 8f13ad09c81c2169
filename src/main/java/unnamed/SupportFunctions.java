package unnamed;

public abstract class SupportFunctions {
    public static void checkState(final boolean value) {
        if (!value) {
            Checks.checkFailed("Check failed.");
        }
    }
}
