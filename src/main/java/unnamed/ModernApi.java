package unnamed;

/** Platform API handle for SDK 34 and later. */
public final class ModernApi {
    public static ModernApi obtain() {
        return new ModernApi();
    }
}
