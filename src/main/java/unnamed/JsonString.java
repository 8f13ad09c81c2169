/*
 * Wraps a JSON string value so it stays a separate type.
 */
package unnamed;

public final class JsonString {
    public final String value;

    public JsonString(String value) {
        this.value = value;
    }
}
