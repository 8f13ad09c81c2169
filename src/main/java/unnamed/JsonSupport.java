package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON: UTF-8 only, no duplicate keys, integers only, nothing after the value. Values are
 * JsonObject, List, JsonString, Long, Boolean and null.
 */
public final class JsonSupport {
    private final String text;
    private int pos;

    private JsonSupport(String text) {
        this.text = text;
    }

    public static JsonObject parseObject(int maxBytes, byte[] body) throws CharacterCodingException {
        if (body.length > maxBytes) {
            throw new IllegalArgumentException("JSON body is too large");
        }
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
        JsonSupport parser = new JsonSupport(text);
        parser.skipSpace();
        if (!parser.peek('{')) {
            throw new IllegalArgumentException("JSON body is not an object");
        }
        Object value = parser.readValue(0);
        parser.skipSpace();
        if (parser.pos != text.length()) {
            throw new IllegalArgumentException("JSON body has trailing data");
        }
        return (JsonObject) value;
    }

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
        StringBuilder out = new StringBuilder();
        write(out, root);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof JsonObject) {
            out.append('{');
            String separator = "";
            for (Map.Entry<String, Object> entry : ((JsonObject) value).entries.entrySet()) {
                out.append(separator);
                writeString(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof JsonString) {
            writeString(out, ((JsonString) value).value);
        } else if (value == null || value instanceof Long || value instanceof Boolean) {
            out.append(value);
        } else {
            throw new IllegalArgumentException("Unsupported JSON value");
        }
    }

    private static void writeString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private Object readValue(int depth) {
        if (depth > 16) {
            throw new IllegalArgumentException("JSON nesting is too deep");
        }
        skipSpace();
        if (peek('{')) {
            pos++;
            LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
            skipSpace();
            if (!take('}')) {
                do {
                    skipSpace();
                    String key = readString();
                    skipSpace();
                    expect(':');
                    if (entries.containsKey(key)) {
                        throw new IllegalArgumentException("Duplicate JSON key");
                    }
                    entries.put(key, readValue(depth + 1));
                    skipSpace();
                } while (take(','));
                expect('}');
            }
            return new JsonObject(entries);
        }
        if (peek('[')) {
            pos++;
            ArrayList<Object> items = new ArrayList<>();
            skipSpace();
            if (!take(']')) {
                do {
                    items.add(readValue(depth + 1));
                    skipSpace();
                } while (take(','));
                expect(']');
            }
            return items;
        }
        if (peek('"')) {
            return new JsonString(readString());
        }
        if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        int start = pos;
        take('-');
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        String digits = text.substring(start, pos);
        if (!digits.matches("-?(0|[1-9][0-9]*)")) {
            throw new IllegalArgumentException("Invalid JSON value");
        }
        return Long.parseLong(digits);
    }

    private String readString() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Unterminated JSON string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c < 0x20) {
                throw new IllegalArgumentException("Invalid JSON string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escape = pos < text.length() ? text.charAt(pos++) : 0;
            int index = "\"\\/bfnrt".indexOf(escape);
            if (index >= 0) {
                out.append("\"\\/\b\f\n\r\t".charAt(index));
            } else if (escape == 'u' && pos + 4 <= text.length()) {
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            } else {
                throw new IllegalArgumentException("Invalid JSON escape");
            }
        }
    }

    private void skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private boolean peek(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private boolean take(char c) {
        if (peek(c)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw new IllegalArgumentException("Invalid JSON at " + pos);
        }
    }
}
