/*
 * Saves a PlayStats row, reads it back by name with its counts and formatted best time, then
 * changes that row's win count with a direct SQL update outside StatsDatabase. After that change,
 * the row must not come back, neither by name nor in the full list.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseTest {
    @Test
    public void savedStatsReadBackAndTamperedRowsAreDropped() {
        StatsDatabase db = new StatsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        PlayStats stats = new PlayStats("normal.3", 1);
        stats.started = 4;
        stats.wins = 2;
        stats.losses = 1;
        stats.bestTimeMs = 125000;
        db.savePlayStats(stats);

        PlayStats read = db.getPlayStatsByName("normal.3");
        assertEquals(2, read.getWins());
        assertEquals(4, read.getTotalGames());
        // 125000 ms is 125 seconds, that is two minutes and five seconds, which reads back as
        // 2'5".
        assertEquals("2'5\"", read.getBestTimeText());

        ContentValues cheat = new ContentValues();
        cheat.put("Win", 99);
        db.getWritableDatabase().update("PlayStats", cheat, "Name=?", new String[]{"normal.3"});
        assertNull(db.getPlayStatsByName("normal.3"));
        assertEquals(0, db.getAllPlayStats().size());
        db.close();
    }
}
