package unnamed;

public abstract class CoreFunctions {
    // Closes the resource; a failure to close is added to the cause instead of replacing it.
    public static void closeFinally(final AutoCloseable resource, final Throwable cause) throws Exception {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
