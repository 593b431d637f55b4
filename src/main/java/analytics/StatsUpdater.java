/*
 * Records game starts and results into stored PlayStats and refreshes a favorite's last alias,
 * with each write running on AsyncTask's thread pool. Both entry points ignore a null or empty
 * session id. The apply methods are static synchronized, so they run one at a time. The session id
 * is stored as lastStartedSid or lastFinishedSid, so repeating a call for the same session does
 * not count it twice. Modes 1 and 2 also update an aggregate row, "mode.online.all" or
 * "mode.local.all".
 */
package analytics;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import com.syneza.veltetra.VelteTraApplication;

public class StatsUpdater
{

	public static void recordGameResult(final Context _context, final int _mode, final String _sid, final long _dateTimeStart, final String _localName, final String _remoteName, final PlayStats.Outcome _outcome)
	{
		if (_sid == null || _sid.length() == 0)
			return;
		// executeOnExecutor lets several tasks start concurrently off the calling thread; the
		// synchronized apply methods then serialize their database work.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... _params)
			{
				applyGameResult(_context, _mode, _sid, _dateTimeStart, _localName, _remoteName, _outcome);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private static synchronized void applyGameResult(Context _context, int _mode, String _sid, long _dateTimeStart, String _localName, String _remoteName, PlayStats.Outcome _outcome)
	{
		// E.g. a start time T and a result now at T+45000 give 45000 ms; a non-positive difference
		// or a missing start time leaves 0, which never counts as a best time.
		long bestTime = System.currentTimeMillis() - _dateTimeStart;
		if (bestTime < 1)
			bestTime = 0;
		if (_dateTimeStart < 1)
			bestTime = 0;
		try
		{
			StatsDatabase database = VelteTraApplication.getInstance().getDatabase();
			boolean favoriteExists = false;
			// Mode 1 refreshes the favorite keyed by the local name with the remote name as its
			// last alias.
			if (_mode == 1)
			{
				FavoritePlayer favorite = database.getFavoriteByName(_localName);
				favoriteExists = (favorite != null);
				if (favorite != null && !_remoteName.equals(favorite.getLastAlias()))
				{
					favorite.lastAlias = _remoteName;
					database.saveFavorite(favorite);
				}
			}

			if (_localName != null)
			{
				// A missing row is only created when a favorite exists for this name or mode is 0,
				// and it counts its start at once because applyGameStart only increments rows that
				// already exist.
				PlayStats stats = database.getPlayStatsByName(_localName);
				// Création si nécessaire
				if (stats == null && (favoriteExists || _mode == 0))
				{
					stats = new PlayStats(_localName, _mode);
					stats.started++;
					stats.lastStartedSid = _sid;
				}
				// Skips the update when this session's result is already recorded.
				if (stats != null && !_sid.equals(stats.lastFinishedSid))
				{
					switch (_outcome)
					{
						case WIN:
							stats.wins++;
							break;
						case LOSE:
							stats.losses++;
							break;
						case DRAW:
							stats.draws++;
					}
					stats.lastFinishedSid = _sid;
					stats.lastPlayedMs = System.currentTimeMillis();
					// Keeps the shortest positive win duration; a stored 0 means none yet, so the
					// first positive win time is always taken.
					if (_outcome == PlayStats.Outcome.WIN && bestTime > 0 && (bestTime < stats.bestTimeMs || stats.bestTimeMs == 0))
					{
						stats.bestTimeMs = (int)bestTime;
						stats.bestTimeDateMs = System.currentTimeMillis();
					}
					database.savePlayStats(stats);
				}
			}
			if (_mode == 1 || _mode == 2)
			{
				PlayStats stats = database.getPlayStatsByName(_mode == 1 ? "mode.online.all" : "mode.local.all");
				// Aggregate rows are created on the first result whatever the favorites hold.
				if (stats == null)
				{
					stats = new PlayStats(_mode == 1 ? "mode.online.all" : "mode.local.all", _mode);
					stats.started++;
					stats.lastStartedSid = _sid;
				}
				if (!_sid.equals(stats.lastFinishedSid))
				{
					switch (_outcome)
					{
						case WIN:
							stats.wins++;
							break;
						case LOSE:
							stats.losses++;
							break;
						case DRAW:
							stats.draws++;
					}
					if (_outcome == PlayStats.Outcome.WIN && bestTime > 0 && (bestTime < stats.bestTimeMs || stats.bestTimeMs == 0))
					{
						stats.bestTimeMs = (int)bestTime;
						stats.bestTimeDateMs = System.currentTimeMillis();
					}
					stats.lastFinishedSid = _sid;
					stats.lastPlayedMs = System.currentTimeMillis();
					database.savePlayStats(stats);
				}
			}
		}
		catch (SQLException ex)
		{
			VelteTraApplication.getInstance().onDatabaseError(ex);
		}
	}

	public static void recordGameStart(final int _mode, final String _sid, final String _localName, final String _remoteName)
	{
		if (_sid == null || _sid.length() == 0)
			return;
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... _params)
			{
				applyGameStart(_mode, _sid, _localName, _remoteName);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private static synchronized void applyGameStart(int _mode, String _sid, String _localName, String _remoteName)
	{
		try
		{
			StatsDatabase database = VelteTraApplication.getInstance().getDatabase();
			if (_localName != null)
			{
				PlayStats stats = database.getPlayStatsByName(_localName);
				// Only existing rows are counted here; a row first seen in applyGameResult is
				// created there, and the lastStartedSid check stops double counting.
				if (stats != null && !_sid.equals(stats.lastStartedSid))
				{
					stats.started++;
					stats.lastStartedSid = _sid;
					stats.lastPlayedMs = System.currentTimeMillis();
					database.savePlayStats(stats);
				}
			}
			if (_mode == 1 || _mode == 2)
			{
				PlayStats stats = database.getPlayStatsByName(_mode == 1 ? "mode.online.all" : "mode.local.all");
				if (stats != null && !_sid.equals(stats.lastStartedSid))
				{
					stats.started++;
					stats.lastStartedSid = _sid;
					stats.lastPlayedMs = System.currentTimeMillis();
					database.savePlayStats(stats);
				}
			}
			// This repeats the alias refresh from applyGameResult, so whichever of start or result
			// runs first updates the favorite.
			if (_mode == 1)
			{
				FavoritePlayer favorite = database.getFavoriteByName(_localName);
				if (favorite != null && !_remoteName.equals(favorite.getLastAlias()))
				{
					favorite.lastAlias = _remoteName;
					database.saveFavorite(favorite);
				}
			}

		}
		catch (SQLException ex)
		{
			VelteTraApplication.getInstance().onDatabaseError(ex);
		}
	}
}
