package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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

import analytics.PlayStats;
import app.client.Client;
import app.client.ClientListener;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.OnlineClient;
import gameserver.GameServer;
import net.SharedPrefsStorage;
import net.SocketConnection;

/**
 * The older online game screen on a quick match found through the app's client on the stand-in
 * game server, against a second player that is a plain client of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOnlineGameActivityTest {
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    private GameServer server;
    private Client app;
    private Client opponent;
    private MatchSession match;
    private MatchSession opponentMatch;
    private ActivityController<NewOnlineGameActivity> controller;
    private NewOnlineGameActivity activity;

    @Before
    public void start() throws Exception {
        Singletons.clear();
        server = new GameServer(0, 14);
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        if (controller != null && !activity.isFinishing())
            controller.pause().stop().destroy();
        app.refresh();
        opponent.refresh();
        server.close();
        System.clearProperty("veltetra.server");
    }

    /** Runs the main looper until done, drawing the board (which runs its drops); at most 5 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            if (activity != null)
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

    private boolean isInfo(int text) {
        return text(R.id.info_text_area).equals(activity.getString(text));
    }

    private void tap(int column) {
        View board = activity.findViewById(R.id.boardView);
        float x = board.getWidth() * (column + 0.5f) / 7, y = board.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The app's client searches as the matchmaking screen does, then a second player searches. */
    private void searchAndMeet() throws Exception {
        app = VelteTraApplication.getInstance().getBackend();
        app.addListener((ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onStateChanged") && args[0] == Client.ConnectionState.LOGGED)
                app.updateLogin(true, new Client.LoginInfo(""), null);
            else if (method.getName().equals("onError"))
                match = (MatchSession) args[0];
            return null;
        }));
        app.reset();
        await(() -> app.isConnected());
        Field instance = OnlineClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        opponent = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.syneza.veltetra.other";
            }
        }), SocketConnection.fromSetting("hs.veltetra.example", 33579));
        opponent.addListener((ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientListener.class, MatchListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onError")) {
                opponentMatch = (MatchSession) args[0];
                opponentMatch.setListener((MatchListener) proxy);
            }
            return null;
        }));
        opponent.reset();
        await(() -> opponent.isConnected());
        opponent.updateLogin(true, new Client.LoginInfo(""), null);
        await(() -> match != null && opponentMatch != null);
    }

    @Test
    public void aQuickMatchIsPlayedToAWinThatIsRecorded() throws Exception {
        searchAndMeet();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOnlineGameActivity.class)
                .putExtra("sessionid", match.getToken()).putExtra("gameMode", "").putExtra("score", new int[]{0, 0});
        controller = Robolectric.buildActivity(NewOnlineGameActivity.class, intent).setup();
        activity = controller.get();
        // The first searcher moves first, on a 6x7 board.
        await(() -> isInfo(R.string.info_your_turn));
        assertEquals(6, activity.gameState.getRows());
        assertEquals(7, activity.gameState.getColumns());
        // Three discs each: ours in column 3, the opponent's in column 4.
        for (int n = 1; n < 7; n += 2) {
            tap(3);
            await(() -> isInfo(R.string.online_opponent_generic_turn_info));
            opponent.applyError(opponentMatch, n + 1, "4", false);
            await(() -> isInfo(R.string.info_your_turn));
        }
        // The clock runs on our turn, counted from the opponent's move.
        await(() -> text(R.id.timeInfo).matches("0:0\\d"));
        tap(3);
        await(() -> activity.findViewById(R.id.overlay_score_success_button).isShown());
        assertEquals(activity.getString(R.string.online_playing_search_button), text(R.id.overlay_score_success_button));
        assertEquals(activity.getString(R.string.online_playing_rematch_button), text(R.id.overlay_score_retry_button));
        assertEquals("1-0", text(R.id.scoreInfo));
        await(() -> {
            PlayStats online = VelteTraApplication.getInstance().getDatabase().getPlayStatsByName("mode.online.all");
            return online != null && online.getWins() == 1;
        });
    }
}
