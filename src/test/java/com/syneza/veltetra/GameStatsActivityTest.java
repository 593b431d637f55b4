/*
 * Records game results through StatsUpdater, then opens the stats screen and reads each adapter
 * item as "name | alias". Section rows carry a null alias; data rows carry the stats line; a
 * section with nothing recorded shows one "No stats yet" row with an empty alias. AsyncTasks are
 * made to run inline so the records exist before the screen reads them.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import analytics.PlayStats;
import analytics.StatsUpdater;
import dialogs.PlayerProfile;

@RunWith(RobolectricTestRunner.class)
public class GameStatsActivityTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    /** What AppController.reportGameResult hands on for a game against the AI. */
    private static void record(String mode, String sid, long start, PlayStats.Outcome outcome) {
        // The player number and the last text argument are fixed as 0 and an empty string; only
        // the mode key, session id, start time and outcome vary.
        StatsUpdater.recordGameResult(VelteTraApplication.getInstance(), 0, sid, start, mode, "", outcome);
    }

    @Test
    public void recordedGamesShowInTheirRowsAndEmptySectionsSaySo() {
        // Runs each AsyncTask on the calling thread, so every record below is stored before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starting 42.5 s ago makes the fastest win show as 42" with today's date; records started
        // at 0 are losses and add no time.
        long start = System.currentTimeMillis() - 42500;
        record("mode.ai.easy", "s1", start, PlayStats.Outcome.WIN);
        record("mode.ai.easy", "s2", 0, PlayStats.Outcome.LOSE);
        // The same session id recorded twice counts once, so the easy mode shows 2 games (one win,
        // one loss) from three records.
        record("mode.ai.easy", "s2", 0, PlayStats.Outcome.LOSE);
        record("mode.ai.hard", "s3", start, PlayStats.Outcome.DRAW);
        record("mode.ai.popout.normal", "s4", start, PlayStats.Outcome.LOSE);

        GameStatsActivity activity = Robolectric.setupActivity(GameStatsActivity.class);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.statsListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            PlayerProfile row = (PlayerProfile) adapter.getItem(i);
            rows.add(row.name + " | " + row.alias);
        }
        String today = new SimpleDateFormat("dd - MM - yyyy").format(new Date());
        // mode.ai.hard lands under Normal as "Pro", and mode.ai.popout.normal under Pop out as
        // "Occasional player". The last two sections have no records and show the placeholder row.
        assertEquals(Arrays.asList(
                "Normal | null",
                "Beginner | Wins: 1, losses: 1, draws: 0, games: 2. Fastest win 42\" on " + today,
                "Pro | Wins: 0, losses: 0, draws: 1, games: 1",
                "Pop out | null",
                "Occasional player | Wins: 0, losses: 1, draws: 0, games: 1",
                "Don't connect four | null",
                "No stats yet | ",
                "Fill all | null",
                "No stats yet | "), rows);
    }
}
