/*
 * Reads typed fields from a JsonObject whose values have the types JsonSupport produces. Any
 * mismatch becomes an IllegalArgumentException that names the field. Callers can first fix the
 * exact key set with requireKeys and then read each field by kind.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class JsonFields {
    public static void requireKeys(JsonObject root, Set keys) {
        // The key set must match exactly, so an extra key fails just as a missing one does.
        if (!root.entries.keySet().equals(keys)) {
            throw new IllegalArgumentException("JSON fields are invalid");
        }
    }

    public static String requireString(JsonObject root, String name) {
        return ((JsonString) require(root, name, JsonString.class, "a string")).value;
    }

    public static boolean requireBoolean(JsonObject root, String name) {
        return (Boolean) require(root, name, Boolean.class, "a boolean");
    }

    public static long requireLong(JsonObject root, String name) {
        // Whole numbers arrive as Long, and any other numeric type fails the check instead of
        // being converted.
        return (Long) require(root, name, Long.class, "an integer");
    }

    private static Object require(JsonObject root, String name, Class<?> type, String kind) {
        Object value = root.entries.get(name);
        // isInstance is false for null, so an absent key and a JSON null both throw.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("JSON field " + name + " is not " + kind);
        }
        return value;
    }

    public static ArrayList<String> requireCertificateChainPem(JsonObject root) {
        Object value = root.entries.get("clientCertificateChainPem");
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("JSON field clientCertificateChainPem is not an array");
        }
        ArrayList<String> pems = new ArrayList<>();
        // Every element must be a JsonString: one wrong element rejects the whole chain, while an
        // empty array gives an empty list.
        for (Object item : (List<?>) value) {
            if (!(item instanceof JsonString)) {
                throw new IllegalArgumentException("Client certificate PEM is not a string");
            }
            pems.add(((JsonString) item).value);
        }
        return pems;
    }
}
