package ranking;

import com.syneza.veltetra.VelteTraApplication;

import java.text.DateFormatSymbols;

/**
 * Text for the ranking lines: positions, countries and month names.
 */
public final class RankingFormatter
{
	private RankingFormatter() {}

	/** The position padded with spaces on the left to the given width, e.g. 42 at width 5 gives "   42". */
	public static String formatRank(int rank, int width)
	{
		return String.format("%" + width + "d", rank);
	}

	/** The string resource "country_" + the lower-cased region code, or null when there is none. */
	public static Integer countryResId(String region)
	{
		if (region == null || region.length() == 0)
			return null;
		VelteTraApplication app = VelteTraApplication.getInstance();
		int id = app.getResources().getIdentifier("country_" + region.toLowerCase(), "string", app.getPackageName());
		return id == 0 ? null : id;
	}

	public static String countryName(int resId)
	{
		return VelteTraApplication.getInstance().getString(resId);
	}

	/** The month before the given one (1-12): January gives 12. */
	public static int previousMonth(int month)
	{
		return month <= 1 ? 12 : month - 1;
	}

	/** The month's name (1-12) in the device's language; "" for any other number. */
	public static String formatMonth(int month)
	{
		if (month < 1 || month > 12)
			return "";
		return new DateFormatSymbols().getMonths()[month - 1];
	}
}
