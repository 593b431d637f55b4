package app.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserEntry {

    /**
     * Returns null for a null map or a missing or empty "i" value. Only the index is guaranteed,
     * so id and score may still be null.
     */
    public static UserEntry fromMap(Map<String, String> in) {
        if (in == null) return null;
        UserEntry entry = new UserEntry();
        entry.index = in.get("i");
        entry.ident = in.get("id");
        entry.score = in.get("v");
        if (entry.index == null || "".equals(entry.index)) {
            return null;
        }
        return entry;
    }

    /**
     * A null list gives null, not an empty list. Null maps and maps without an index are dropped.
     */
    public static List<UserEntry> fromList(List<Map<String, String>> in) {
        if (in == null) return null;
        List<UserEntry> list = new ArrayList<UserEntry>();
        for (Map<String, String> i: in) {
            UserEntry u = fromMap(i);
            if (u != null) {
                list.add(u);
            }
        }
        return list;
    }

    private String index, ident, score;

    private UserEntry() {}

    public String getId() {
        return ident;
    }

    public String getIndex() {
        return index;
    }

    public String getScore() {
        return score;
    }

}
