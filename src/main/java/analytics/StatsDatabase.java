/*
 * Android SQLite helper for the game's database file with PlayStats, FavoritePlayers and Riddles
 * tables; only the first two are read or written here. open must be called before any query
 * method, because each one throws SQLException while the held handle is null, and close clears
 * that handle again. Saves use INSERT OR REPLACE keyed on the Name primary key, so saving an
 * existing name overwrites its whole row. PlayStats rows are returned only when their stored hash
 * matches the one recomputed from their counters.
 */
package analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsDatabase extends SQLiteOpenHelper
{
	private final static String NAME = "veltetra.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old version on devices holding
	 * an older file.
	 */
	private final static int VERSION = 2;
	/**
	 * Set by open and cleared by close; null means not open.
	 */
	private SQLiteDatabase database;

	public StatsDatabase(Context context)
	{
		super(context, NAME, null, VERSION);
	}

	public void deleteFavorite(String name)
	{
		if (database == null)
		{
			throw new SQLException("Null db favoriteRemote");
		}
		// A name with no matching row deletes nothing and raises no error.
		database.delete("FavoritePlayers", "Name=?", new String[]{name});
	}

	public Map<String, FavoritePlayer> getAllFavorites()
	{
		if (database == null)
			throw new SQLException("Null db favoritesGetAll");
		Cursor mCursor = database.query("FavoritePlayers", new String[]{"Name", "LastAlias", "CustomAlias"}, null, null, null, null, null);
		HashMap<String, FavoritePlayer> favoriteList = new HashMap<String, FavoritePlayer>();
		// The loop body runs only when the cursor exists and has a first row, so an empty table
		// returns an empty map.
		for (boolean mValid = mCursor != null && mCursor.moveToFirst(); mValid; mValid = mCursor.moveToNext())
		{
			FavoritePlayer favorite = new FavoritePlayer(mCursor.getString(0), mCursor.getString(1), mCursor.getString(2));
			// Keyed by Name, the primary key, so no row overwrites another in the map.
			favoriteList.put(mCursor.getString(0), favorite);
		}
		if (mCursor != null)
			mCursor.close();
		return favoriteList;
	}

	public void open()
	{
		// On first call getWritableDatabase creates the file through onCreate or migrates it
		// through onUpgrade.
		database = getWritableDatabase();
		if (database == null)
			throw new SQLException("Null db when opening");
	}

	public void savePlayStats(PlayStats stats)
	{
		if (database == null)
		{
			throw new SQLException("Null db playstatAddOrUpdate");
		}
		// The hash must be refreshed before the insert so the saved row passes isHashValid when
		// read back.
		stats.updateHash();
		// Numbers are bound as strings; SQLite's INTEGER column affinity stores numeric-looking
		// text as integers.
		database.execSQL("INSERT OR REPLACE INTO PlayStats (Name, Type, Started, Win, Lose, Draw, LastPlayedMs, BestTimeMs, BestTimeDateMs, LastStartedSid, LastFinishedSid, Hash) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{stats.name, "" + stats.type, "" + stats.started, "" + stats.wins, "" + stats.losses, "" + stats.draws, "" + stats.lastPlayedMs, "" + stats.bestTimeMs, "" + stats.bestTimeDateMs, stats.lastStartedSid, stats.lastFinishedSid, stats.hash});
	}

	public Map<String, PlayStats> getAllPlayStats()
	{
		if (database == null)
			throw new SQLException("Null db playstatGetAll");
		Cursor mCursor = database.query("PlayStats", new String[]{"Name", "Type", "Started", "Win", "Lose", "Draw", "LastPlayedMs", "BestTimeMs", "BestTimeDateMs", "LastStartedSid", "LastFinishedSid", "Hash"}, null, null, null, null, null);
		HashMap<String, PlayStats> playstatsList = new HashMap<String, PlayStats>();
		for (boolean mValid = mCursor != null && mCursor.moveToFirst(); mValid; mValid = mCursor.moveToNext())
		{
			PlayStats stats = new PlayStats(mCursor.getString(0), mCursor.getInt(1),
					mCursor.getInt(2), mCursor.getInt(3), mCursor.getInt(4),
					mCursor.getInt(5), mCursor.getLong(6), mCursor.getInt(7),
					mCursor.getLong(8), mCursor.getString(9),
					mCursor.getString(10), mCursor.getString(11));
			// Rows whose hash does not match are left out of the map without error.
			if (stats.isHashValid())
			{
				playstatsList.put(mCursor.getString(0), stats);
			}
		}
		if (mCursor != null)
			mCursor.close();
		return playstatsList;
	}

	public PlayStats getPlayStatsByName(String name)
	{
		if (database == null)
			throw new SQLException("Null db playstatGetByName");
		Cursor mCursor = database.query("PlayStats", new String[]{"Name", "Type", "Started", "Win", "Lose", "Draw", "LastPlayedMs", "BestTimeMs", "BestTimeDateMs", "LastStartedSid", "LastFinishedSid", "Hash"}, "Name=?", new String[]{name}, null, null, null);
		if (mCursor != null && mCursor.moveToFirst())
		{
			// Argument order must match the projection above, column by column.
			PlayStats stats = new PlayStats(mCursor.getString(0), mCursor.getInt(1), mCursor.getInt(2), mCursor.getInt(3), mCursor.getInt(4), mCursor.getInt(5), mCursor.getLong(6), mCursor.getInt(7), mCursor.getLong(8), mCursor.getString(9), mCursor.getString(10), mCursor.getString(11));
			// A row with a mismatching hash is returned as null, as if absent, and a later save
			// for that name replaces it.
			if (stats.isHashValid())
			{
				mCursor.close();
				return stats;
			}
		}
		if (mCursor != null)
			mCursor.close();
		return null;
	}

	public void saveFavorite(FavoritePlayer favorite)
	{
		if (database == null)
		{
			throw new SQLException("Null db favoriteAddOrUpdate");
		}
		// Replacing on Name also overwrites CustomAlias with whatever the object holds.
		database.execSQL("INSERT OR REPLACE INTO FavoritePlayers (Name, LastAlias, CustomAlias) VALUES (?, ?, ?)", new String[]{favorite.name, favorite.lastAlias, favorite.customAlias});
	}

	@Override
	public void close()
	{
		super.close();
		// Clearing the handle makes every later call throw until open runs again.
		database = null;
	}

	public int getFavoriteCount()
	{
		if (database == null)
		{
			throw new SQLException("Null db favoriteCount");
		}
		// COUNT(*) always yields a single row, so the fallback of 0 is only reached if the cursor
		// has no row.
		Cursor cursor = database.query("FavoritePlayers", new String[]{"COUNT(*)"}, null, null, null, null, null);
		if (cursor.moveToFirst())
		{
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		cursor.close();
		return 0;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE PlayStats (Name TEXT PRIMARY KEY, Type INTEGER, Started INTEGER, Win INTEGER, Lose INTEGER, Draw INTEGER, LastPlayedMs INTEGER, BestTimeMs INTEGER, BestTimeDateMs INTEGER, LastStartedSid TEXT, LastFinishedSid TEXT, Hash TEXT)");
		db.execSQL("CREATE TABLE FavoritePlayers (Name TEXT PRIMARY KEY, LastAlias TEXT, CustomAlias TEXT)");
		// Riddles is part of the schema but has no accessor in this class.
		db.execSQL("CREATE TABLE Riddles (Name TEXT PRIMARY KEY, IsCompleted INTEGER, SetName TEXT, RiddleInfoJson TEXT, FirstPlayedMs INTEGER, LastPlayedMs INTEGER, FirstCompletedMs INTEGER, CompletedMoves TEXT, Hash TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version below 2 is migrated by dropping and recreating all three tables, so stored
		// stats and favorites are lost rather than converted.
		if (oldVersion < 2)
		{
			db.execSQL("DROP TABLE IF EXISTS PlayStats");
			db.execSQL("DROP TABLE IF EXISTS FavoritePlayers");
			db.execSQL("DROP TABLE IF EXISTS Riddles");
			db.execSQL("CREATE TABLE PlayStats (Name TEXT PRIMARY KEY, Type INTEGER, Started INTEGER, Win INTEGER, Lose INTEGER, Draw INTEGER, LastPlayedMs INTEGER, BestTimeMs INTEGER, BestTimeDateMs INTEGER, LastStartedSid TEXT, LastFinishedSid TEXT, Hash TEXT)");
			db.execSQL("CREATE TABLE FavoritePlayers (Name TEXT PRIMARY KEY, LastAlias TEXT, CustomAlias TEXT)");
			db.execSQL("CREATE TABLE Riddles (Name TEXT PRIMARY KEY, IsCompleted INTEGER, SetName TEXT, RiddleInfoJson TEXT, FirstPlayedMs INTEGER, LastPlayedMs INTEGER, FirstCompletedMs INTEGER, CompletedMoves TEXT, Hash TEXT)");
		}

	}

	public FavoritePlayer getFavoriteByName(String name)
	{
		if (database == null)
		{
			throw new SQLException("Null db favoriteGetByName");
		}
		Cursor mCursor = database.query("FavoritePlayers", new String[]{"Name", "LastAlias", "CustomAlias"}, "Name=?", new String[]{name}, null, null, null);
		if (mCursor != null && mCursor.moveToFirst())
		{
			FavoritePlayer favorite = new FavoritePlayer(mCursor.getString(0), mCursor.getString(1), mCursor.getString(2));
			mCursor.close();
			return favorite;
		}
		if (mCursor != null)
			mCursor.close();
		return null;
	}

	public Set<String> getFavoriteNames()
	{
		HashSet<String> favoriteNames = new HashSet<String>();
		if (database == null)
			throw new SQLException("Null db favoriteGetNames");
		Cursor mCursor = database.query("FavoritePlayers", new String[]{"Name"}, null, null, null, null, null);
		// A null cursor yields an empty set instead of an exception.
		if (mCursor == null)
			return favoriteNames;
		for (boolean mValid = mCursor.moveToFirst(); mValid; mValid = mCursor.moveToNext())
		{
			favoriteNames.add(mCursor.getString(0));
		}
		mCursor.close();
		return favoriteNames;
	}

}
