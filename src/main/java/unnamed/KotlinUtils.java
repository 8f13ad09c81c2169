package unnamed;

public abstract class KotlinUtils {
    public static boolean areEqual(final Object first, final Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
