package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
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

import app.client.Client;
import app.client.ClientListener;
import app.client.OnlineClient;
import gameserver.GameServer;
import net.SharedPrefsStorage;
import net.SocketConnection;

/**
 * The older online screens against the stand-in game server: the entry menu's quick match, the
 * search, a second player met, the preview with its countdown, and "search another".
 */
@RunWith(RobolectricTestRunner.class)
public class NewOnlineMatchmakingTest {
    private GameServer server;
    private Client opponent;

    @Before
    public void start() throws Exception {
        Singletons.clear();
        server = new GameServer(0, 14);
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stop() {
        if (opponent != null)
            opponent.refresh();
        VelteTraApplication.getInstance().getBackend().refresh();
        server.close();
        System.clearProperty("veltetra.server");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A second device (its own preferences, so its own id), searching a quick match. */
    private void opponentSearches() throws Exception {
        Field instance = OnlineClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContextWrapper device = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.syneza.veltetra.other";
            }
        };
        opponent = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", device),
                SocketConnection.fromSetting("hs.veltetra.example", 33579));
        opponent.addListener((ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClientListener.class}, (proxy, method, args) -> null));
        opponent.reset();
        await(() -> opponent.isConnected());
        opponent.updateLogin(true, new Client.LoginInfo(""), null);
    }

    @Test
    public void quickMatchMeetsAnOpponentAndSearchesAnother() throws Exception {
        NewOnlineMainActivity menu = Robolectric.setupActivity(NewOnlineMainActivity.class);
        menu.findViewById(R.id.quickmatchText).performClick();
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals("", search.getStringExtra("gameMode"));

        ActivityController<NewOnlineMatchmakingActivity> searching = Robolectric.buildActivity(NewOnlineMatchmakingActivity.class, search).setup();
        NewOnlineMatchmakingActivity mm = searching.get();
        await(() -> text(mm, R.id.progressInfoTextView).equals(mm.getString(R.string.online_matchmaking_searching) + "..."));
        String me = VelteTraApplication.getInstance().getBackend().getToken();
        assertEquals("#" + me, text(mm, R.id.code_info));

        opponentSearches();
        await(() -> shadowOf(mm).peekNextStartedActivity() != null);
        Intent found = shadowOf(mm).getNextStartedActivity();
        assertEquals(NewOnlineMatchPreviewActivity.class.getName(), found.getComponent().getClassName());

        // We waited first, so the stand-in lets us move first: we are player 1.
        searching.pause();
        ActivityController<NewOnlineMatchPreviewActivity> previewing = Robolectric.buildActivity(NewOnlineMatchPreviewActivity.class, found).setup();
        searching.stop().destroy();
        NewOnlineMatchPreviewActivity preview = previewing.get();
        assertEquals("#" + me, text(preview, R.id.player1_name));
        assertEquals("#" + opponent.getToken(), text(preview, R.id.player2_name));
        assertEquals("Skill 1500", text(preview, R.id.player2_level));
        assertNotNull(((ImageView) preview.findViewById(R.id.player1_piece)).getDrawable());
        assertEquals("5", text(preview, R.id.starting_counter_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", text(preview, R.id.starting_counter_text));

        preview.findViewById(R.id.search_again_button).performClick();
        Intent again = shadowOf(preview).getNextStartedActivity();
        ActivityController<NewOnlineMatchmakingActivity> searchingAgain = Robolectric.buildActivity(NewOnlineMatchmakingActivity.class, again).setup();
        previewing.pause().stop().destroy();
        assertEquals(preview.getString(R.string.online_matchmaking_rejecting_match) + "...", text(searchingAgain.get(), R.id.progressInfoTextView));
        searchingAgain.pause().stop().destroy();
    }
}
