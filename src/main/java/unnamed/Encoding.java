package unnamed;

import java.util.Base64;

public abstract class Encoding {
    // Base64url without padding, as JOSE key ids use
    public static String encode(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
