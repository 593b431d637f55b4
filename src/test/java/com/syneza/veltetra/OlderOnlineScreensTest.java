package com.syneza.veltetra;

import static com.syneza.veltetra.multiplayer.OnlinePagesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syneza.veltetra.multiplayer.OnlinePagesTest.Player;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The older online screens that stand alone, started as the host starts them, against the game
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderOnlineScreensTest {
    private final Context device = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void start() throws Exception {
        Singletons.clear();
        server = new GameServer(0, 14);
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty("veltetra.server");
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void favouritesAddsASixCharacterCodeAndRefusesAShorterOne() {
        NewOnlineFavoritesActivity activity = Robolectric.buildActivity(NewOnlineFavoritesActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.editFavorite);
        ListView list = activity.findViewById(R.id.listFavorites);

        code.setText("abc12");
        activity.onAdd(code);
        assertEquals(activity.getString(R.string.add_favorite_failed_not_a_code), toast());

        code.setText(" abc123 ");
        code.onEditorAction(0);
        assertEquals(activity.getString(R.string.add_favorite_success, 49), toast());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppController.getInstance(activity).hasEntry("abc123"));
    }

    @Test
    public void rankingsShowTheStatsLineAndBothTablesFromTheServer() throws Exception {
        // This device wins a 6x7 and a 7x7 game before the screen starts.
        Player me = Player.join(device, null), other = Player.join(device, "com.syneza.veltetra.other");
        Player.win(me, other, "");
        Player.win(me, other, "fast7x7");
        me.client.refresh();
        other.client.refresh();
        Singletons.clear();

        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).setup();
        RankingActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBox).getVisibility());
        await(() -> activity.findViewById(R.id.rankingBox).getVisibility() == View.VISIBLE);

        String id = me.client.getToken();
        assertEquals(activity.getString(R.string.ranking_your_stats, id, "1", "1"),
                ((TextView) activity.findViewById(R.id.ranking_your_stats)).getText().toString());
        assertEquals(activity.getString(R.string.ranking_clarification, "1516", "1516"),
                ((TextView) activity.findViewById(R.id.ranking_update_notice)).getText().toString());
        for (int table : new int[]{R.id.ranking_classic_table, R.id.ranking_fast7x7_table}) {
            // The header row, then the winner and the loser.
            TableLayout rows = activity.findViewById(table);
            assertEquals(3, rows.getChildCount());
            TableRow first = (TableRow) rows.getChildAt(1);
            assertEquals(id, ((TextView) first.getChildAt(1)).getText().toString());
        }
        await(() -> !VelteTraApplication.getInstance().getBackend().isConnected());
        controller.pause().stop().destroy();
    }

    @Test
    public void rankingsShowOnlyTheNoticeToAPlayerWithNoCode() {
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notRegisteredNotice).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBox).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rankingBox).getVisibility());
    }
}
