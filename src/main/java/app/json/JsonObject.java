/*
 * HashMap that renders itself as JSON: serialize writes the map with writeObject, which emits each
 * entry through writeEntry, and non-string values go back through Jsoner.writeValue, so nested
 * maps and lists recurse.
 */
package app.json;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonObject extends HashMap<String, Object> implements JsonConvertible {

    public static String serialize(Map<String, Object> collection) {
        StringBuilder writer = new StringBuilder();
        try {
            writeObject(collection, writer);
        } catch (IOException ignored) {
        }
        return writer.toString();
    }

    private static void writeEntry(String key, Object value, Appendable writable) throws IOException {
        // A null key is written as a bare null without quotes, unlike every other key.
        if (key == null) {
            writable.append("null");
        } else {
            writable.append('"');
            Jsoner.escapeTo(key, writable);
            writable.append('"');
        }
        writable.append(':');

        // Strings are quoted and escaped here directly; everything else, null included, goes to
        // Jsoner.writeValue.
        if (value instanceof String) {
            writable.append('"');
            Jsoner.escapeTo((String) value, writable);
            writable.append('"');
        } else {
            Jsoner.writeValue(value, writable);
        }
    }

    public static void writeObject(Map<String, Object> object, Appendable writer) throws IOException {
        if (object == null) {
            writer.append("null");
        } else {
            boolean first = true;

            writer.append('{');

            // Entries follow the HashMap's iteration order, not insertion order; a map holding a=1
            // writes {"a":1}.
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    writer.append(',');
                }

                writeEntry(entry.getKey(), entry.getValue(), writer);
            }
            writer.append('}');
        }
    }

    @Override
    public String toJsonString() {
        return serialize(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
