/*
 * Turns per-game rating entries of a ChatMessage into GameRating objects: fromResponse takes the
 * map list under "l", fromList wraps each map, and the constructor reads the game name and three
 * counts from short keys, falling back to 0 for any count that does not parse; a null list gives
 * null, not an empty list.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import message.ChatMessage;

public class GameRating {
    private final String game;
    private final int ratingCount;
    private final int userCount;
    private final int verifiedUserCount;

    public GameRating(Map<String,String> stats) {
        game = stats.get("gm");
        ratingCount = parseIntOrDefault(stats.get("rc"), 0);
        userCount = parseIntOrDefault(stats.get("uc"), 0);
        verifiedUserCount = parseIntOrDefault(stats.get("vruc"), 0);
    }

    public static List<GameRating> fromList(List<Map<String,String>> responses) {
        if (responses == null) return null;
        List<GameRating> results = new ArrayList<GameRating>();
        for (Map<String,String> response : responses) {
            results.add(new GameRating(response));
        }
        return results;
    }

    public static List<GameRating> fromResponse(ChatMessage from) {
        return fromList(from.getMapList("l"));
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so a missing key also yields the
     * default; "12" gives 12, "abc" gives 0.
     */
    private static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public String getGame() {
        return game;
    }

    public int getVerifiedUserCount() {
        return verifiedUserCount;
    }
}
