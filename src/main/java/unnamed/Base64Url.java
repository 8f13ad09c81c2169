/*
 * URL-safe Base64 that encodes without padding and can refuse padded input on decode.
 */
package unnamed;

import java.util.Base64;

public final class Base64Url {
    public static String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] decode(String text, boolean paddingAllowed) {
        // The JDK decoder accepts both padded and unpadded text, so refusal needs this explicit
        // check.
        if (!paddingAllowed && text.indexOf('=') >= 0) {
            throw new IllegalArgumentException("Base64url padding is not allowed");
        }
        return Base64.getUrlDecoder().decode(text);
    }
}
