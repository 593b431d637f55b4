/*
 * Each test starts a GameServer on a port of the system's choice and points the app at it through
 * the veltetra.server property. Online screens are driven with Robolectric controllers, and each
 * screen's next activity is built from the intent it records: the old screen is paused before the
 * new one is set up, then stopped and destroyed. await idles the main looper, drawing the current
 * game's board when there is one, until a condition holds. Opponents are OnlinePagesTest players
 * that connect as separate clients. After each test, clients and the app's backend are
 * disconnected, the server is closed and the property is cleared.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import analytics.PlayStats;

import app.client.Client;

import com.syneza.veltetra.multiplayer.OnlinePagesTest.Player;

import gameserver.GameServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The older online screens, started as the host starts them, against the game server stand-in, with
 * a second player as a plain client of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderOnlineScreensTest {
    /**
     * The application context, used both as the device that players join from and as the settings
     * screen's context.
     */
    private final Context device = RuntimeEnvironment.getApplication();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    /**
     * Set only by the tests that need a second player; stop() disconnects it when present.
     */
    private GameServer server;
    private Player opponent;
    /**
     * The online game activity once one is running, so await can draw its board.
     */
    private Activity game;

    @Before
    public void start() throws Exception {
        Singletons.clear();
        // Port 0 lets the system pick a free port, which is read back from getPort().
        server = new GameServer(0, 14);
        // Set before any activity connects, so the backend finds the local server.
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        if (opponent != null)
            opponent.client.disconnect();
        VelteTraApplication.getInstance().getBackend().disconnect();
        server.close();
        System.clearProperty("veltetra.server");
    }

    /** Runs the main looper until done, drawing the game's board (which runs its drops); at most 5 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds, each advancing the looper 33 ms and sleeping 10 ms, give the server's
        // threads about 5 s of real time before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            if (game != null)
                game.findViewById(R.id.boardView).draw(canvas);
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Idling first lets a posted toast show before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void favouritesAddsASixCharacterCodeAndRefusesAShorterOne() {
        NewOnlineFavoritesActivity activity = Robolectric.buildActivity(NewOnlineFavoritesActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.editFavorite);
        ListView list = activity.findViewById(R.id.listFavorites);

        // Five characters are refused with the not-a-code toast; the padded six-character code
        // below is accepted and stored trimmed.
        code.setText("abc12");
        activity.onAdd(code);
        assertEquals(activity.getString(R.string.add_favorite_failed_not_a_code), toast());

        code.setText(" abc123 ");
        // The keyboard's done action adds the code just as the add button does.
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
        me.client.disconnect();
        other.client.disconnect();
        // Clearing the singletons makes the ranking screen start with a fresh backend, which then
        // connects through onResume.
        Singletons.clear();

        // Loading shows before onResume connects; a fast answer could replace it within setup().
        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).create();
        RankingActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBox).getVisibility());
        controller.start().postCreate(null).resume().visible();
        await(() -> activity.findViewById(R.id.rankingBox).getVisibility() == View.VISIBLE);

        // The first data row of each table holds this device's public id, so the winning player is
        // listed first.
        String id = me.client.getPublicId();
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
        // The screen drops its connection once the rankings are shown, and the test waits for that
        // before tearing down.
        await(() -> !VelteTraApplication.getInstance().getBackend().isConnected());
        controller.pause().stop().destroy();
    }

    @Test
    public void rankingsShowOnlyTheNoticeToAPlayerWithNoCode() {
        // With no code on this device the screen shows only the notice, and the loading and
        // ranking boxes stay invisible.
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notRegisteredNotice).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBox).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rankingBox).getVisibility());
    }

    /** The entry menu's quick match: the search, a second player met, and the preview that it opens. */
    private ActivityController<NewOnlineMatchPreviewActivity> quickMatchPreview() throws Exception {
        NewOnlineMainActivity menu = Robolectric.setupActivity(NewOnlineMainActivity.class);
        // Quick match starts matchmaking with an empty gameMode extra, the default mode.
        menu.findViewById(R.id.quickmatchText).performClick();
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals("", search.getStringExtra("gameMode"));

        ActivityController<NewOnlineMatchmakingActivity> searching = Robolectric.buildActivity(NewOnlineMatchmakingActivity.class, search).setup();
        NewOnlineMatchmakingActivity mm = searching.get();
        // The progress line reads the searching text plus "..." once the search is under way.
        await(() -> text(mm, R.id.progressInfoTextView).equals(mm.getString(R.string.online_matchmaking_searching) + "..."));
        String me = VelteTraApplication.getInstance().getBackend().getPublicId();
        assertEquals("#" + me, text(mm, R.id.code_info));
        // The news button shows its text as a toast with each <br> turned into a line break.
        mm.onNews(null);
        assertEquals(mm.getString(R.string.mugs_news_info_expanded).replace("<br>", "\n"), toast());

        opponent = Player.join(device, "com.syneza.veltetra.other");
        // The opponent searches with the same empty rules, so the server pairs the two.
        opponent.client.setMatchmaking(true, new Client.MatchmakingRules(""), null);
        await(() -> shadowOf(mm).peekNextStartedActivity() != null);
        Intent found = shadowOf(mm).getNextStartedActivity();
        assertEquals(NewOnlineMatchPreviewActivity.class.getName(), found.getComponent().getClassName());

        // We waited first, so the stand-in lets us move first: we are player 1.
        searching.pause();
        ActivityController<NewOnlineMatchPreviewActivity> previewing = Robolectric.buildActivity(NewOnlineMatchPreviewActivity.class, found).setup();
        searching.stop().destroy();
        NewOnlineMatchPreviewActivity preview = previewing.get();
        assertEquals("#" + me, text(preview, R.id.player1_name));
        assertEquals("#" + opponent.client.getPublicId(), text(preview, R.id.player2_name));
        assertEquals("Skill 1500", text(preview, R.id.player2_level));
        assertNotNull(((ImageView) preview.findViewById(R.id.player1_piece)).getDrawable());
        // The start countdown begins at 5, and the tests below advance the looper against it.
        assertEquals("5", text(preview, R.id.starting_counter_text));
        return previewing;
    }

    @Test
    public void aFavouritesOnlySearchMeetsTheFavouriteAndNoOneElse() throws Exception {
        opponent = Player.join(device, "com.syneza.veltetra.other");
        Player stranger = Player.join(device, "com.syneza.veltetra.third");
        // Both players joined from this device's context; clearing the singletons makes the
        // screens that follow use a new backend.
        Singletons.clear();
        NewOnlineFavoritesActivity favourites = Robolectric.setupActivity(NewOnlineFavoritesActivity.class);
        ((EditText) favourites.findViewById(R.id.editFavorite)).setText(opponent.client.getPublicId());
        favourites.onAdd(null);
        assertEquals(favourites.getString(R.string.add_favorite_success, 49), toast());

        ActivityController<NewOnlineMatchmakingActivity> searching = Robolectric.buildActivity(NewOnlineMatchmakingActivity.class).setup();
        NewOnlineMatchmakingActivity mm = searching.get();
        await(() -> text(mm, R.id.progressInfoTextView).endsWith("..."));
        // The star switches to favourites-only, after which its label offers searching everyone.
        mm.findViewById(R.id.star).performClick();
        assertEquals(mm.getString(R.string.matchmaking_tap_all), text(mm, R.id.starText));
        // The connection line then reports one favourite, the code added above.
        await(() -> text(mm, R.id.conn_info).equals(String.format(mm.getString(R.string.online_matchmaking_last_favorites_count_info), 1)));

        stranger.client.setMatchmaking(true, new Client.MatchmakingRules(""), null);
        // The stranger's search is confirmed as registered, through its statistics callback,
        // before the favourite joins, so a match with the stranger was possible.
        await(() -> stranger.heard.contains("onStatistics"));
        opponent.client.setMatchmaking(true, new Client.MatchmakingRules(""), null);
        await(() -> shadowOf(mm).peekNextStartedActivity() != null);
        // The stranger ends up with no match; only the favourite is paired.
        assertNull(stranger.match);
        stranger.client.disconnect();

        searching.pause();
        ActivityController<NewOnlineMatchPreviewActivity> previewing = Robolectric.buildActivity(NewOnlineMatchPreviewActivity.class, shadowOf(mm).getNextStartedActivity()).setup();
        searching.stop().destroy();
        assertEquals("#" + opponent.client.getPublicId(), text(previewing.get(), R.id.player2_name));
        // A favourites match hides the search-again button.
        assertEquals(View.INVISIBLE, previewing.get().findViewById(R.id.search_again_button).getVisibility());
        previewing.pause().stop().destroy();
    }

    private void tap(int column) {
        View board = game.findViewById(R.id.boardView);
        // Aims at the middle of a column, taking the board as 7 equal columns, at half its height.
        // A down and an up at the same point and time form one tap.
        float x = board.getWidth() * (column + 0.5f) / 7, y = board.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private boolean isInfo(int text) {
        // Compares the info area with a string resource, so the check follows the current locale's
        // text.
        return text(game, R.id.info_text_area).equals(game.getString(text));
    }

    @Test
    public void aQuickMatchFromTheEntryMenuIsPlayedToARecordedWin() throws Exception {
        ActivityController<NewOnlineMatchPreviewActivity> previewing = quickMatchPreview();
        NewOnlineMatchPreviewActivity preview = previewing.get();
        // Six seconds of looper time run the five-second countdown out, and the preview starts the
        // game itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent start = shadowOf(preview).getNextStartedActivity();
        assertEquals(NewOnlineGameActivity.class.getName(), start.getComponent().getClassName());
        previewing.pause();
        ActivityController<NewOnlineGameActivity> playing = Robolectric.buildActivity(NewOnlineGameActivity.class, start).setup();
        previewing.stop().destroy();
        game = playing.get();

        // The first searcher moves first, on a 6x7 board.
        await(() -> isInfo(R.string.info_your_turn));
        assertEquals(6, playing.get().gameState.getRows());
        assertEquals(7, playing.get().gameState.getColumns());
        // Three discs each: ours in column 3, the opponent's in column 4.
        for (int n = 1; n < 7; n += 2) {
            tap(3);
            await(() -> isInfo(R.string.online_opponent_generic_turn_info));
            opponent.client.sendMove(opponent.match, n + 1, "4", false);
            await(() -> isInfo(R.string.info_your_turn));
        }
        // The clock runs on our turn, counted from the opponent's move.
        await(() -> text(game, R.id.timeInfo).matches("0:0\\d"));
        // The fourth disc in column 3 makes four in a column and ends the game with our win.
        tap(3);
        await(() -> game.findViewById(R.id.overlay_score_success_button).isShown());
        assertEquals(game.getString(R.string.online_playing_search_button), text(game, R.id.overlay_score_success_button));
        assertEquals(game.getString(R.string.online_playing_rematch_button), text(game, R.id.overlay_score_retry_button));
        assertEquals("1-0", text(game, R.id.scoreInfo));
        // The win is stored asynchronously under mode.online.all, so the test polls until it
        // appears.
        await(() -> {
            PlayStats online = VelteTraApplication.getInstance().getDatabase().getPlayStatsByName("mode.online.all");
            return online != null && online.getWins() == 1;
        });
        playing.pause().stop().destroy();
    }

    @Test
    public void searchAnotherFromThePreviewSearchesAgainWithTheRejectingLine() throws Exception {
        ActivityController<NewOnlineMatchPreviewActivity> previewing = quickMatchPreview();
        NewOnlineMatchPreviewActivity preview = previewing.get();
        // One second into the countdown the counter reads 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", text(preview, R.id.starting_counter_text));

        preview.findViewById(R.id.search_again_button).performClick();
        Intent again = shadowOf(preview).getNextStartedActivity();
        ActivityController<NewOnlineMatchmakingActivity> searchingAgain = Robolectric.buildActivity(NewOnlineMatchmakingActivity.class, again).setup();
        previewing.pause().stop().destroy();
        // A search started from the preview shows the rejecting text instead of the plain
        // searching text.
        assertEquals(preview.getString(R.string.online_matchmaking_rejecting_match) + "...", text(searchingAgain.get(), R.id.progressInfoTextView));
        searchingAgain.pause().stop().destroy();
    }
}
