package com.syneza.veltetra.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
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

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.PremiumPurchaseActivity;
import com.syneza.veltetra.R;
import com.syneza.veltetra.Singletons;
import com.syneza.veltetra.VelteTraApplication;

import app.client.Client;
import app.client.ClientListener;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.OnlineClient;
import gameserver.GameServer;
import net.SharedPrefsStorage;
import net.SocketConnection;

/**
 * The online screen against the stand-in game server on a loopback port, with a second client of
 * the stand-in as the opponent.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineVelteTraActivityTest {
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    private GameServer server;
    private ActivityController<OnlineVelteTraActivity> controller;
    private OnlineVelteTraActivity activity;
    private ListView menu;
    private Client opponent;
    /** What the opponent's client heard: method names, and the match it was invited to. */
    private final List<String> heard = new ArrayList<>();
    private MatchSession opponentMatch;

    @Before
    public void start() throws Exception {
        Singletons.clear();
        server = new GameServer(0, 14);
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The online screen, as the main menu's online button opens it. */
    private void open() {
        controller = Robolectric.buildActivity(OnlineVelteTraActivity.class).setup();
        activity = controller.get();
        menu = activity.findViewById(R.id.onlineMenuList);
    }

    @After
    public void stop() {
        if (opponent != null)
            opponent.disconnect();
        if (!activity.isFinishing())
            controller.pause().stop().destroy();
        server.close();
        System.clearProperty("veltetra.server");
    }

    /**
     * Runs the main looper, with its clock, until done; at most the given seconds of real time. A
     * board on screen is drawn each time, which runs its drop animations.
     */
    private void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            if (shows(R.id.boardView))
                activity.findViewById(R.id.boardView).draw(canvas);
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    /** A second device (its own preferences, so its own id) logged in to the stand-in. */
    private void opponentLogsIn() throws Exception {
        logIn(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.syneza.veltetra.other";
            }
        });
    }

    /** Another client of the stand-in with the preferences of the given device, logged in. */
    private void logIn(Context device) throws Exception {
        Field instance = OnlineClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientListener.class, MatchListener.class}, (proxy, method, args) -> {
            heard.add(method.getName());
            if (method.getName().equals("onInvite") || method.getName().equals("onNextSession")) {
                opponentMatch = (MatchSession) args[0];
                opponentMatch.setListener((MatchListener) proxy);
            }
            return null;
        });
        opponent = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", device),
                SocketConnection.fromSetting("hs.veltetra.example", 33579));
        opponent.addListener((ClientListener) listener);
        opponent.connect();
        await(() -> opponent.isConnected(), 5);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean isInfo(int text) {
        return text(R.id.info_text_area).equals(activity.getString(text));
    }

    /** The online screen, then its quick match card: the rules page. */
    private void openRules() {
        if (activity == null)
            open();
        card(1);
        assertTrue(shows(R.id.matchmake));
    }

    /** Search with the rules shown; the opponent searches second, in the given mode. */
    private void searchAndMeet(String mode) throws Exception {
        click(R.id.matchmake);
        await(() -> shows(R.id.matchmakingStatus) && text(R.id.matchmakingStatus).equals(activity.getString(R.string.online_matchmaking_searching)), 5);
        opponentLogsIn();
        opponent.setMatchmaking(true, new Client.MatchmakingRules(mode), null);
        await(() -> opponentMatch != null && shows(R.id.starting_counter_text), 5);
    }

    /** The countdown runs out and the board opens on the first mover's turn. */
    private void countdown(int info) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> shows(R.id.boardView) && isInfo(info), 5);
    }

    /** The rules as they are, the opponent met, the board open on our first move. */
    private void startGame() throws Exception {
        openRules();
        searchAndMeet("");
        countdown(R.string.info_your_turn);
    }

    private void tap(int column) {
        View board = activity.findViewById(R.id.boardView);
        float x = board.getWidth() * (column + 0.5f) / 7, y = board.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Our move n (1-based) in column 3, and the opponent's answer in column 4. */
    private void exchange(int n) throws Exception {
        tap(3);
        await(() -> isInfo(R.string.online_opponent_generic_turn_info), 5);
        opponent.sendMove(opponentMatch, n + 1, "4", false);
        // The opponent's disc arrives and drops.
        await(() -> isInfo(R.string.info_your_turn), 5);
    }

    /** Four discs in column 3 win, the opponent answering in column 4. */
    private void playToWin() throws Exception {
        for (int n = 1; n < 7; n += 2)
            exchange(n);
        tap(3);
        await(() -> isInfo(R.string.online_finished_info) || shows(R.id.nextRoundText), 5);
    }

    @Test
    public void aQuickMatchIsPlayedToAWinAgainstAnotherPlayer() throws Exception {
        openRules();
        searchAndMeet("");
        assertEquals(activity.getString(R.string.mugs_vs_you_first), text(R.id.who_goes_first));
        assertEquals(activity.getString(R.string.player_you), text(R.id.player1_name));
        assertEquals(opponent.getPublicId(), text(R.id.player2_name));
        // Each side's rating, this month's name and rating, and xp, as the stand-in sends them.
        String month = new DateFormatSymbols().getMonths()[LocalDate.now().getMonthValue() - 1];
        assertEquals("Skill 1500, " + month + ": 1500, XP 0", text(R.id.player1_level));
        assertTrue(text(R.id.starting_counter_text).matches("\\d+"));
        countdown(R.string.info_your_turn);
        assertTrue(shows(R.id.leftTurnIndicator));
        assertTrue(text(R.id.player1TimeText).matches("\\d+:\\d\\d"));
        assertTrue(shows(R.id.star));
        // A ranked game shows both ratings under the names.
        assertTrue(shows(R.id.player1SkillText) && text(R.id.player1SkillText).equals("1500") && text(R.id.player2SkillText).equals("1500"));

        playToWin();
        assertEquals("1-0", text(R.id.scoreInfo));
        assertEquals(activity.getString(R.string.online_playing_search_button), text(R.id.overlay_score_success_button));
        assertEquals(activity.getString(R.string.online_playing_rematch_button), text(R.id.overlay_score_retry_button));
        // Search again: a new search, and the game is left.
        click(R.id.overlay_score_success_button);
        assertTrue(shows(R.id.matchmakingStatus));
        await(() -> heard.contains("onClosed"), 5);
    }

    @Test
    public void theOpponentLeavingALiveGameShowsTheClosedGameNoticeToTheSecondMover() throws Exception {
        // The opponent searches first, so it moves first.
        openRules();
        opponentLogsIn();
        opponent.setMatchmaking(true, new Client.MatchmakingRules(""), null);
        await(() -> heard.contains("onStatistics"), 5);
        click(R.id.matchmake);
        await(() -> opponentMatch != null && shows(R.id.starting_counter_text), 5);
        countdown(R.string.online_opponent_generic_turn_info);
        opponent.leaveSession(opponentMatch, true);
        await(() -> shows(R.id.noticeTitle), 5);
        assertEquals("Game closed", text(R.id.noticeTitle));
        assertEquals(activity.getString(R.string.online_canceled_info), text(R.id.info_text_area));
        // Search again.
        click(R.id.okButton);
        await(() -> shows(R.id.matchmakingStatus), 5);
    }

    @Test
    public void theRulesAreKeptForTheNextSearch() throws Exception {
        openRules();
        click(R.id.choice_size_7x7);
        click(R.id.choice_rounds_2);
        click(R.id.matchmake);
        assertEquals(activity.getString(R.string.mugs_ranking_7x7_boards), text(R.id.progressGameMode));
        activity.onBackPressed();
        openRules();
        // The rules page opens with 7x7 and two rounds chosen, and searches with them.
        assertEquals(View.GONE, activity.findViewById(R.id.rejection_group).getVisibility());
        click(R.id.matchmake);
        assertEquals(activity.getString(R.string.mugs_ranking_7x7_boards), text(R.id.progressGameMode));
        assertEquals("2", activity.loadMatchSettings().rounds);
    }

    @Test
    public void theRulesTipShowsTheBusyHoursInTodaysLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // Nepal is 5:45 ahead of UTC today; it was 5:30 ahead in 1970.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            openRules();
            assertEquals("Most people play between 03:15 and 20:15 your time", text(R.id.matchmake_tip_time_of_day));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTwoRoundMatchGoesOnToTheSecondRound() throws Exception {
        openRules();
        click(R.id.choice_rounds_2);
        searchAndMeet("");
        assertEquals(activity.getString(R.string.mugs_custom_rounds_2) + ", " + activity.getString(R.string.mugs_custom_turn_slow), text(R.id.match_desc));
        countdown(R.string.info_your_turn);
        playToWin();
        // The next round is announced over the board, then the opponent opens it.
        await(() -> shows(R.id.nextRoundText), 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> isInfo(R.string.online_opponent_generic_turn_info), 5);
        assertEquals("1-0", text(R.id.scoreInfo));
        assertTrue(shows(R.id.rightTurnIndicator));
    }

    @Test
    public void aRematchAskedByTheOpponentIsAcceptedAndLostWithTheScoreAtOneAll() throws Exception {
        startGame();
        playToWin();
        opponent.requestRematch(opponentMatch);
        await(() -> text(R.id.overlay_score_retry_button).equals(activity.getString(R.string.online_playing_rematch_accept)), 5);
        click(R.id.overlay_score_retry_button);
        // The versus page again, and the opponent opens the new game.
        await(() -> shows(R.id.starting_counter_text), 5);
        assertEquals(activity.getString(R.string.mugs_vs_opponent_first), text(R.id.who_goes_first));
        countdown(R.string.online_opponent_generic_turn_info);
        // Both clocks start full (six 50 s turns on the stand-in); the opponent's runs.
        assertEquals("5:00", text(R.id.player1TimeText));
        assertTrue(text(R.id.player2TimeText).matches("4:\\d\\d"));
        opponent.sendMove(opponentMatch, 1, "4", false);
        await(() -> isInfo(R.string.info_your_turn), 5);
        exchange(2);
        exchange(4);
        tap(3);
        await(() -> isInfo(R.string.online_opponent_generic_turn_info), 5);
        // The opponent's fourth disc in column 4 wins the rematch.
        opponent.sendMove(opponentMatch, 7, "4", true);
        await(() -> isInfo(R.string.online_finished_info), 5);
        assertEquals("1-1", text(R.id.scoreInfo));
    }

    @Test
    public void theOpponentLeavingAfterTheGameRejectsTheRematch() throws Exception {
        startGame();
        playToWin();
        click(R.id.overlay_score_retry_button);
        await(() -> text(R.id.overlay_score_retry_button).equals(activity.getString(R.string.online_playing_rematch_waiting)), 5);
        opponent.leaveSession(opponentMatch, true);
        await(() -> text(R.id.overlay_score_retry_button).equals(activity.getString(R.string.online_playing_rematch_rejected)), 5);
        assertTrue(!activity.findViewById(R.id.overlay_score_retry_button).isEnabled());
    }

    @Test
    public void backInALiveGameAsksToKeepPlayingOrQuit() throws Exception {
        startGame();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.online_quitter_notice_title), text(R.id.noticeTitle));
        click(R.id.okButton);
        assertTrue(!shows(R.id.noticeTitle) && shows(R.id.boardView));
        activity.onBackPressed();
        click(R.id.quitButton);
        assertTrue(shows(R.id.onlineMenuList));
        await(() -> heard.contains("onClosed"), 5);
    }

    @Test
    public void aRunningGameIsKeptOverARotation() throws Exception {
        startGame();
        exchange(1);
        controller.recreate();
        activity = controller.get();
        await(() -> shows(R.id.boardView) && isInfo(R.string.info_your_turn), 5);
        // The game goes on from its two moves.
        exchange(3);
    }

    @Test
    public void theStarMarksTheOpponentAsFavouriteAndUnmarksIt() throws Exception {
        startGame();
        AppController favourites = VelteTraApplication.getInstance().getGameServices();
        click(R.id.star);
        assertTrue(favourites.hasEntry(opponent.getPublicId()));
        assertEquals(String.format(activity.getString(R.string.add_favorite_success), favourites.remainingSlots()), ShadowToast.getTextOfLatestToast());
        click(R.id.star);
        assertTrue(!favourites.hasEntry(opponent.getPublicId()));
    }

    @Test
    public void aLoginOnAnotherDeviceShowsItsNoticeAndPlayHereLogsInAgain() throws Exception {
        openRules();
        click(R.id.matchmake);
        await(() -> text(R.id.matchmakingStatus).equals(activity.getString(R.string.online_matchmaking_searching)), 5);
        // The same account (this device's preferences) logs in again elsewhere.
        logIn(RuntimeEnvironment.getApplication());
        await(() -> shows(R.id.noticeTitle), 5);
        assertEquals(activity.getString(R.string.online_connection_logged_elsewhere_title), text(R.id.noticeTitle));
        click(R.id.okButton);
        await(() -> text(R.id.matchmakingStatus).equals(activity.getString(R.string.online_matchmaking_searching)), 5);
    }

    @Test
    public void anOldAppIsToldToUpdateAndCloseLeaves() throws Exception {
        server.close();
        server = new GameServer(0, 15);
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
        openRules();
        click(R.id.matchmake);
        await(() -> shows(R.id.noticeTitle), 5);
        assertEquals(activity.getString(R.string.online_update_needed_title), text(R.id.noticeTitle));
        click(R.id.quitButton);
        assertTrue(activity.isFinishing());
    }

    /** Taps the card at the given place of the online menu (its list is kept from page to page). */
    private void card(int position) {
        menu.getAdapter().getView(position, null, menu).performClick();
    }

    @Test
    public void theMenuCardsOpenTheirPages() {
        open();
        assertEquals(8, menu.getAdapter().getCount());
        // The news card opens and closes its longer text.
        View news = menu.getAdapter().getView(0, null, menu);
        news.performClick();
        assertEquals(activity.getString(R.string.mugs_card_read_less), ((TextView) news.findViewById(R.id.cardAction)).getText().toString());
        card(2);
        assertTrue(shows(R.id.notRegisteredNotice));
        activity.onBackPressed();
        card(3);
        assertTrue(shows(R.id.publishedGamesList));
        activity.onBackPressed();
        card(4);
        assertTrue(shows(R.id.listFavorites));
        activity.onBackPressed();
        card(6);
        assertEquals(activity.getString(R.string.manage_account), activity.getTitle().toString());
        activity.onBackPressed();
        card(5);
        assertEquals(activity.getString(R.string.mugs_faq_website), shadowOf(activity).getNextStartedActivity().getDataString());
        card(7);
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
