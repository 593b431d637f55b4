/*
 * Builds a leaderboard snapshot for one mode from a ChatMessage: the top global and monthly lists
 * pass through UserEntry.fromList, and the user's own global, current-month and last-month places
 * pass through UserEntry.fromMap, so any of these may be null when absent or lacking an index.
 */
package app.client;

import java.util.List;
import message.ChatMessage;

public class UserProfile {

    private final String mode;
    private final UserEntry ownGlobal;
    private final UserEntry ownLastMonth;
    private final UserEntry ownMonth;
    private final List<UserEntry> topGlobal;
    private final List<UserEntry> topMonth;

    public final int month;
    public final int lastMonth;

    public UserProfile(ChatMessage in) {
        mode = in.getParam("mmode");
        topGlobal = UserEntry.fromList(in.getMapList("top_global"));
        topMonth = UserEntry.fromList(in.getMapList("top_month"));
        ownGlobal = UserEntry.fromMap(in.getMap("own_global"));
        ownMonth = UserEntry.fromMap(in.getMap("own_month"));
        ownLastMonth = UserEntry.fromMap(in.getMap("own_lastmonth"));
        // -1 is passed as the default for absent month numbers, which hasMonthStats treats as
        // missing.
        month = in.getInt("month", -1);
        lastMonth = in.getInt("lastmonth", -1);
    }

    public String getMode() {
        return mode;
    }

    public UserEntry getOwnGlobal() {
        return ownGlobal;
    }

    public UserEntry getOwnLastMonth() {
        return ownLastMonth;
    }

    public UserEntry getOwnMonth() {
        return ownMonth;
    }

    public List<UserEntry> getTopGlobal() {
        return topGlobal;
    }

    public List<UserEntry> getTopMonth() {
        return topMonth;
    }

    /**
     * Zero counts as missing too; month 3 with lastmonth absent gives 3 and -1, so false.
     */
    public boolean hasMonthStats() {
        return month > 0 && lastMonth > 0;
    }
}
