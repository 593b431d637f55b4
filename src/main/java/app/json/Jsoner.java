/*
 * Static JSON helpers: string escaping through StringEscaper, parsing through JsonParser, and
 * writing any value by type dispatch in writeValue, which JsonObject and JsonArray call back into
 * for nested values.
 */
package app.json;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.parser.JsonParser;

public class Jsoner {

	public static String escape(String sequence) {
		// escape maps null to null, while escapeTo writes nothing for null.
		if (sequence == null) {
			return null;
		} else {
			StringBuilder writer = new StringBuilder();
			StringEscaper.escapeTo(sequence, writer);
			return writer.toString();
		}
	}

	public static void escapeTo(String sequence, Appendable writer) {
		if (sequence != null) {
			StringEscaper.escapeTo(sequence, writer);
		}
	}

	public static Object deserialize(String json) {
		// Any exception thrown while parsing is swallowed and null is returned.
		try {
			return (new JsonParser()).parse(json);
		} catch (Exception e) {
			return null;
		}
	}

	public static String toJson(Object value) {
		StringBuilder writer = new StringBuilder();
		try {
			writeValue(value, writer);
		} catch (IOException ignored) {
		}
		return writer.toString();
	}

	// 将对象value生成JSON并写入到输出流writer
	public static void writeValue(Object value, Appendable writer) throws IOException {
		if (value == null) {
			writer.append("null");
		} else if (value instanceof String) {
			writer.append('"');
			escapeTo((String) value, writer);
			writer.append('"');
		} else if (value instanceof Number) {
			if (value instanceof Double) {
				// Infinite and NaN values are written as null, for example 1.0/0 becomes null.
				if (((Double) value).isInfinite() || ((Double) value).isNaN()) {
					writer.append("null");
				} else {
					writer.append(value.toString());
				}
			} else if (value instanceof Float) {
				// Float follows the same rule as Double, so Float.NaN becomes null.
				if (((Float) value).isInfinite() || ((Float) value).isNaN()) {
					writer.append("null");
				} else {
					writer.append(value.toString());
				}
			} else {
				// Other numbers are written with toString, so an Integer 5 gives 5.
				writer.append(value.toString());
			}
		} else if (value instanceof Boolean) {
			writer.append(value.toString());
		} else if (value instanceof Jsonable) {
			((Jsonable) value).writeJson(writer);
		} else if (value instanceof JsonConvertible) {
			// JsonObject is both a Map and a JsonConvertible and stops here first, while JsonArray
			// implements neither Jsonable nor JsonConvertible and reaches the List branch.
			writer.append(((JsonConvertible) value).toJsonString());
		} else if (value instanceof Map) {
			JsonObject.writeObject((Map) value, writer);
		} else if (value instanceof List) {
			JsonArray.writeArray((List) value, writer);
		} else {
			// Any other object becomes its quoted, escaped toString, so the Character x is written
			// as "x".
			writer.append('"');
			writer.append(escape(value.toString()));
			writer.append('"');
		}
	}

}
