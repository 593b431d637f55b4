/*
 * ArrayList that renders itself as JSON: toString and toJsonString go through serialize, which
 * writes into a StringBuilder with writeArray, and writeArray hands each non-null element to
 * Jsoner.writeValue.
 */
package app.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonArray extends ArrayList<Object> implements List<Object> {

    public static String serialize(List<Object> collection) {
        StringBuilder writer = new StringBuilder();
        try {
            // StringBuilder appends do not throw IOException, so the catch only satisfies
            // writeArray's checked signature.
            writeArray(collection, writer);
        } catch (IOException ignored) {
        }
        return writer.toString();
    }

    public static void writeArray(List<Object> array, Appendable writer) throws IOException {
        if (array == null) {
            writer.append("null");
        } else {
            // The flag puts commas only between elements; for example the elements 1, null and "a"
            // give [1,null,"a"].
            boolean first = true;

            writer.append('[');
            for (Object o : array) {
                if (first) {
                    first = false;
                } else {
                    writer.append(',');
                }

                if (o == null) {
                    writer.append("null");
                } else {
                    Jsoner.writeValue(o, writer);
                }
            }
            writer.append(']');
        }
    }

    public String toJsonString() {
        return serialize(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
