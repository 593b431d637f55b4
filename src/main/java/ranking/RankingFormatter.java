package ranking;

import java.text.DateFormatSymbols;

/**
 * Month names and numbers for the ranking lines.
 */
public final class RankingFormatter {
    private RankingFormatter() {}

    /** The month before the given one (1-12): January gives 12. */
    public static int previousMonth(int month) {
        return month <= 1 ? 12 : month - 1;
    }

    /** The month's name (1-12) in the device's language; "" for any other number. */
    public static String formatMonth(int month) {
        if (month < 1 || month > 12)
            return "";
        return new DateFormatSymbols().getMonths()[month - 1];
    }
}
