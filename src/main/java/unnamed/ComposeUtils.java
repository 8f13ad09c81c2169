package unnamed;

public abstract class ComposeUtils {
    /** Runs the content, handing on only the force bit of the caller's flags. */
    public static Object wrap(final ComposableWrapper content, final Composer composer, final int changed) {
        return content.invoke(composer, Integer.valueOf(changed & 1));
    }
}
