package unnamed;

/** Platform API handle before SDK 34. */
public final class LegacyApi {
    public static LegacyApi obtain() {
        return new LegacyApi();
    }
}
