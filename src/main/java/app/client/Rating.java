/*
 * Wraps each map in the "ratings" list of a ChatMessage into a Rating that keeps name, category
 * and score as raw strings from keys "m", "c" and "s"; the score is never parsed, and a null list
 * gives null rather than an empty list.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import message.ChatMessage;

public class Rating {
    private final String name;
    private final String category;
    private final String score;

    public Rating(Map<String,String> rating) {
        name = rating.get("m");
        category = rating.get("c");
        score = rating.get("s");
    }

    public static List<Rating> fromList(List<Map<String,String>> responses) {
        if (responses == null) return null;
        List<Rating> results = new ArrayList<Rating>();
        for (Map<String,String> response : responses) {
            results.add(new Rating(response));
        }
        return results;
    }

    public static List<Rating> fromResponse(ChatMessage from) {
        return fromList(from.getMapList("ratings"));
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }
}
