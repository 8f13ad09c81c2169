/*
 * Converts between JSON bytes and the JsonObject tree. parseObject rejects bodies that are too
 * large or are not valid UTF-8, parses the text with JSONObject and wraps the result recursively.
 * serialize unwraps a tree recursively back into JSONObject and encodes its text as UTF-8.
 * objectOf builds a tree from KeyValue pairs; a repeated key replaces the earlier value but keeps
 * the earlier position.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON through the platform's org.json. Values are JsonObject, List, JsonString, Long for
 * integers, Boolean and null.
 */
public final class JsonSupport {
    public static JsonObject parseObject(int maxBytes, byte[] body) throws CharacterCodingException {
        // The limit applies to raw bytes before decoding: with maxBytes 0 only an empty body
        // passes, and it then fails as invalid JSON.
        if (body.length > maxBytes) {
            throw new IllegalArgumentException("JSON body is too large");
        }
        // REPORT makes bad byte sequences throw CharacterCodingException instead of turning into
        // replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
        try {
            // A top-level array or scalar fails in the JSONObject constructor, so only objects
            // parse and the cast always holds.
            return (JsonObject) wrap(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON body is invalid", e);
        }
    }

    /**
     * Boxes a long so an integer can go into a tree in the Long form that requireLong expects.
     */
    public static Long number(long value) {
        return value;
    }

    public static JsonObject objectOf(KeyValue[] fields) {
        LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
        for (KeyValue field : fields) {
            entries.put(field.key, field.value);
        }
        return new JsonObject(entries);
    }

    public static byte[] serialize(JsonObject root) {
        return unwrap(root).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Object wrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                entries.put(key, wrap(((JSONObject) value).get(key)));
            }
            return new JsonObject(entries);
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> items = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) value).length(); index++) {
                items.add(wrap(((JSONArray) value).get(index)));
            }
            return items;
        }
        if (value instanceof String) {
            return new JsonString((String) value);
        }
        // Widens Integer to Long so whole numbers share one type; Boolean and any other value pass
        // through unchanged.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        // JSONObject.NULL becomes Java null, so Map.get cannot tell a JSON null from an absent
        // key.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((JsonObject) value).entries.entrySet()) {
                try {
                    object.put(entry.getKey(), unwrap(entry.getValue()));
                } catch (JSONException e) {
                    // put declares a checked JSONException, which is rethrown unchecked so
                    // serialize needs no throws clause.
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(unwrap(item));
            }
            return array;
        }
        if (value instanceof JsonString) {
            return ((JsonString) value).value;
        }
        // Java null goes back to JSONObject.NULL so the member is written as JSON null; Long,
        // Boolean and any other value reach org.json unchanged.
        return value == null ? JSONObject.NULL : value;
    }
}
