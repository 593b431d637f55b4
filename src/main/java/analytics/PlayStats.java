/*
 * Per-name game counters and best win time, read and written by StatsDatabase and changed by
 * StatsUpdater through its package-private fields. updateHash recomputes a hash over the counters
 * before each save, and isHashValid compares it on load. StatsDatabase drops any row whose stored
 * hash does not match its numbers.
 */
package analytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import util.HashUtil;

public class PlayStats
{

	public enum Outcome {WIN, LOSE, DRAW}
	String	name;
	int		type;
	int		started;
	int		wins;
	int		losses;
	int		draws;
	int		bestTimeMs;
	long	bestTimeDateMs;
	long	lastPlayedMs;
	String	lastStartedSid;
	String	lastFinishedSid;
	String	hash;

	public PlayStats(String name, int type)
	{
		this.name = name;
		this.type = type;
		started = 0;
		wins = 0;
		losses = 0;
		draws = 0;
		lastPlayedMs = 0;
		bestTimeMs = 0;
		bestTimeDateMs = 0;
		lastStartedSid = "";
		lastFinishedSid = "";
		hash = "";
	}

	private String computeHash()
	{
		// Name, type, last-played time and the session ids are not in the hash source, so changing
		// only those does not invalidate a row.
		String source = "" + started + "." + wins + "." + losses + "." + draws + "." + bestTimeMs + "." + bestTimeDateMs;
		return HashUtil.hash(source);
	}

	public String getBestTimeDate()
	{
		if (bestTimeDateMs > 0)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("dd - MM - yyyy");
			return fmt.format(new Date(bestTimeDateMs));
		}
		return "";

	}

	public String getBestTimeText()
	{
		// Integer division drops leftover milliseconds; e.g. 83500 ms gives 83 s, then 1 minute
		// and 23 seconds, shown as 1'23".
		int seconds = bestTimeMs / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		if (minutes > 0)
			return "" + minutes + "'" + seconds + "\"";
		return "" + seconds + "\"";
	}

	public int getBestTimeMs()
	{
		return bestTimeMs;
	}

	public int getDraws()
	{
		return draws;
	}

	public String getLastPlayedDate()
	{
		if (lastPlayedMs > 0)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("dd - MM - yyyy");
			return fmt.format(new Date(lastPlayedMs));
		}
		return "";
	}

	public int getLosses()
	{
		return losses;
	}

	public int getTotalGames()
	{
		// Returns whichever count is larger, e.g. started 3 with 5 finished results gives 5, since
		// StatsUpdater can record a result for a session whose start was never counted.
		int finishedGames = wins + losses + draws;
		if (finishedGames > started)
			return finishedGames;
		else
			return started;
	}

	public int getWins()
	{
		return wins;
	}


	boolean isHashValid()
	{
		String localHash = computeHash();
		return localHash.equals(hash);
	}


	void updateHash()
	{
		hash = computeHash();
	}

	public PlayStats(String name, int type, int started, int wins, int losses, int draws, long lastPlayedMs, int bestTimeMs, long bestTimeDateMs, String lastStartedSid, String lastFinishedSid, String hash)
	{
		this.name = name;
		this.type = type;
		this.started = started;
		this.wins = wins;
		this.losses = losses;
		this.draws = draws;
		this.lastPlayedMs = lastPlayedMs;
		this.bestTimeMs = bestTimeMs;
		this.bestTimeDateMs = bestTimeDateMs;
		this.lastStartedSid = lastStartedSid;
		this.lastFinishedSid = lastFinishedSid;
		this.hash = hash;
	}
}
