package unnamed;

public abstract class Preconditions {
    public static void fail(final String message) {
        final IllegalStateException contextual = new IllegalStateException(message);
        throw contextual;
    }
}
