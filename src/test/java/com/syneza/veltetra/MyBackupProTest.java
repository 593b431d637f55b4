/*
 * Backs up and restores app data through BackupHostExample over the application's content
 * resolver. A test records a win and an animation setting, takes the backup, changes both,
 * restores, and checks that both return to their backed-up values. A second test opens a file URI
 * that the host has not authorized and gets null. AsyncTasks run inline so each recorded result is
 * stored before the next step.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import analytics.PlayStats;
import analytics.StatsUpdater;

@RunWith(RobolectricTestRunner.class)
public class MyBackupProTest {
    @Before
    public void newProcess() {
        Singletons.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void win(String sid) {
        // Each call records a win in mode.ai.easy; distinct session ids are passed so each win
        // counts.
        StatsUpdater.recordGameResult(VelteTraApplication.getInstance(), 0, sid, 0, "mode.ai.easy", "", PlayStats.Outcome.WIN);
    }

    private static int wins() {
        return VelteTraApplication.getInstance().getDatabase().getPlayStatsByName("mode.ai.easy").getWins();
    }

    private static void setAnimation(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("animation_enabled", on).commit();
    }

    @Test
    public void restoreBringsBackTheStatsAndSettingsOfTheBackup() throws Exception {
        win("s1");
        setAnimation(false);
        BackupHostExample host = new BackupHostExample(RuntimeEnvironment.getApplication().getContentResolver());
        List<byte[]> files = host.backup();
        // The backup comes back as two byte arrays, which are handed back unchanged to restore.
        assertEquals(2, files.size());

        win("s2");
        setAnimation(true);
        // The second win and the setting change happen after the backup, so the restore should
        // undo both.
        assertEquals(2, wins());

        host.restore(files);
        assertEquals(1, wins());
        AppController app = VelteTraApplication.getInstance().getGameServices();
        // loadPreferences is called because AppController holds its own copy of the settings,
        // which the restore writes beneath it.
        app.loadPreferences();
        assertFalse(app.isAnimationEnabled());
    }

    @Test
    public void aRequestTheHostDoesNotAuthorizeGetsNothing() throws Exception {
        new BackupHostExample(RuntimeEnvironment.getApplication().getContentResolver());
        // The URI is built by hand without going through the host, so the resolver hands out no
        // file descriptor.
        assertNull(RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(Uri.parse(BackupHostExample.APP + "getfile0/" + BackupHostExample.VERSION), "r"));
    }
}
