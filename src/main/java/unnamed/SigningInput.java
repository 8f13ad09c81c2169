package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SigningInput {
    /**
     * Method, path, timestamp, nonce and the body's SHA-256, one a line, so a signature covers
     * the whole request.
     */
    public static byte[] build(String method, String path, long timestampMs, String nonce, byte[] body) throws NoSuchAlgorithmException {
        String bodyHash = Base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        return (method + "\n" + path + "\n" + timestampMs + "\n" + nonce + "\n" + bodyHash).getBytes(StandardCharsets.US_ASCII);
    }
}
