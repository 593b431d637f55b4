/*
 * Lets a type write its own JSON; writeValue prefers it over JsonConvertible, Map and List.
 */
package app.json;

public interface Jsonable {
    void writeJson(final Appendable writable);
}
