package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class JsonFields {
    public static void requireKeys(JsonObject root, Set keys) {
        if (!root.entries.keySet().equals(keys)) {
            throw new IllegalArgumentException("JSON fields are invalid");
        }
    }

    public static String requireString(JsonObject root, String name) {
        Object value = root.entries.get(name);
        if (!(value instanceof JsonString)) {
            throw new IllegalArgumentException("JSON field " + name + " is not a string");
        }
        return ((JsonString) value).value;
    }

    public static boolean requireBoolean(JsonObject root, String name) {
        Object value = root.entries.get(name);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("JSON field " + name + " is not a boolean");
        }
        return (Boolean) value;
    }

    public static long requireLong(JsonObject root, String name) {
        Object value = root.entries.get(name);
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException("JSON field " + name + " is not an integer");
        }
        return (Long) value;
    }

    public static ArrayList<String> requireCertificateChainPem(JsonObject root) {
        Object value = root.entries.get("clientCertificateChainPem");
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("JSON field clientCertificateChainPem is not an array");
        }
        ArrayList<String> pems = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (!(item instanceof JsonString)) {
                throw new IllegalArgumentException("Client certificate PEM is not a string");
            }
            pems.add(((JsonString) item).value);
        }
        return pems;
    }
}
