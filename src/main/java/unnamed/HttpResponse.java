/*
 * Holds one received HTTP response as status code, header map and body bytes, and reads its media
 * type. contentType relies on validate having passed first: without a content-type entry, its
 * get(0) call fails with a NullPointerException. close overwrites the body in place, so the bytes
 * are gone for every holder of that array.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class HttpResponse implements AutoCloseable {
    public final int statusCode;
    // Header names in lower case, each with its values in the order received.
    public final LinkedHashMap<String, List<String>> headers;
    public final byte[] body;

    public HttpResponse(int statusCode, LinkedHashMap<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    // Exactly one Content-Type is required.
    public void validate() {
        List<String> values = this.headers.get("content-type");
        // A missing header and a repeated one both fail, but the single value itself is not
        // checked.
        if (values == null || values.size() != 1) {
            throw new ProtocolViolationException("Response content type is missing or repeated", null);
        }
    }

    public String contentType() {
        String value = this.headers.get("content-type").get(0);
        int end = value.indexOf(';');
        // Drops parameters and normalises the value, so "Text/HTML; charset=utf-8" gives
        // "text/html"; a value without ';' is only trimmed and lower-cased.
        return (end < 0 ? value : value.substring(0, end)).trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void close() {
        Arrays.fill(this.body, (byte) 0);
    }
}
