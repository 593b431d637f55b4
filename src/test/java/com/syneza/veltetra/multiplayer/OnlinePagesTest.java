/*
 * Exercises the online menu's account, favourites, ranking and casual room pages through the real
 * activity, with a local GameServer and AccountServer. Each test reaches a page by running card
 * actions and form clicks on the page the ViewSwitcher currently shows. It then waits with await,
 * which alternates idling the main looper and sleeping, until replies from the server threads show
 * up in views, toasts or preferences. Other players are Player objects: separate OnlineClient
 * instances whose proxy listener records every callback. Player.win plays a full match between two
 * of them.
 */
package com.syneza.veltetra.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import analytics.PlayStats;
import analytics.StatsUpdater;
import app.client.Client;
import app.client.ClientListener;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.OnlineClient;
import com.syneza.veltetra.AppController;
import com.syneza.veltetra.GamePreferenceActivity;
import com.syneza.veltetra.R;
import com.syneza.veltetra.Singletons;
import com.syneza.veltetra.VelteTraApplication;
import gameserver.AccountServer;
import gameserver.GameServer;
import message.ChatMessage;
import net.SharedPrefsStorage;
import net.SocketConnection;
import screens.MugCard;
import util.HashUtil;

/**
 * The online menu's account, favourites, ranking and casual room cards, driven through the online
 * screen against the game server and account service stand-ins, with other players as plain
 * clients of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePagesTest {
    /**
     * The Robolectric application; the screen's preferences and every Player's storage are built
     * on it.
     */
    private final Context device = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app writes, read back to check the "customUser" and
     * "publicid" keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);
    private GameServer game;
    private AccountServer accounts;
    private ActivityController<OnlineVelteTraActivity> controller;
    private OnlineVelteTraActivity activity;
    /**
     * Every Player joined in the test, kept so that stop can disconnect them before the servers
     * close.
     */
    private final List<Player> players = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Clears cached singletons before anything else, so the activity built below gets fresh
        // clients and not those of the last test.
        Singletons.clear();
        game = new GameServer(0, 14);
        accounts = new AccountServer(game, 0);
        // The addresses come from getPort, so the app connects wherever the servers actually
        // listen. They are set before the activity is built so the app can read them.
        System.setProperty("veltetra.server", "127.0.0.1:" + game.getPort());
        System.setProperty("veltetra.accounts", "http://127.0.0.1:" + accounts.getPort());
        // Runs AsyncTask bodies synchronously on the calling thread, so the app's background
        // requests finish inside the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(OnlineVelteTraActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Players are disconnected before the servers close, so their sockets don't outlive the
        // servers.
        for (Player p : players)
            p.client.disconnect();
        controller.pause().stop().destroy();
        accounts.close();
        game.close();
        // Clearing the properties keeps the next test from inheriting this test's server ports.
        System.clearProperty("veltetra.server");
        System.clearProperty("veltetra.accounts");
    }

    /**
     * Polls up to 500 times: each round advances the main looper by 10 ms, checks the condition,
     * then sleeps 10 ms of real time. That gives about 5 s before the test fails.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Idling first runs any callbacks that network threads posted to the main thread, so
            // the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The page on screen (the switcher also keeps the one before). */
    private View page() {
        // Reading from the current view avoids matching a same-id view on the hidden previous
        // page.
        return ((ViewSwitcher) activity.findViewById(R.id.switcher)).getCurrentView();
    }

    private String text(int id) {
        // Throws ClassCastException if the id isn't a TextView on the current page.
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Does nothing to a disabled view, which is how the account test sees the confirm button
        // locked.
        page().findViewById(id).performClick();
    }

    /** Taps the card with this title on the card list on screen. */
    private void card(int title) {
        // Cards are MugCard items in the adapter. Their click action is run directly, so no row
        // view has to be laid out.
        ListView list = page().findViewById(R.id.onlineMenuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MugCard c = (MugCard) list.getAdapter().getItem(i);
            // Matches on the localised title text, so a renamed string still finds its card.
            if (activity.getString(title).equals(c.getTitle())) {
                c.getOnClick().run();
                return;
            }
        }
        fail("no card " + activity.getString(title));
    }

    private String toast() {
        // A toast posted from a background callback only counts as shown after the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private Client app() {
        // The application's own backend client, which is the one the screen uses to connect.
        return VelteTraApplication.getInstance().getBackend();
    }

    /** Another client of the stand-in, on its own preferences (another package name: another device) or on this device's. */
    private Player player(String packageName) throws Exception {
        // Recorded so that stop disconnects it, even when an assertion fails partway through the
        // test.
        Player p = Player.join(device, packageName);
        players.add(p);
        return p;
    }

    /** A plain client of the stand-in: what it heard, and its match. */
    public static class Player {
        public Client client;
        /**
         * Synchronized because the client's callbacks add to it on network threads while the test
         * thread reads it.
         */
        public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        public MatchSession match;
        /**
         * Highest move number the server acknowledged for this player, set from
         * onMoveAcknowledged.
         */
        public int acked;
        /**
         * "number:column" of the opponent's last move, for example "4:4" after the loser's first
         * move.
         */
        public String lastMove = "";

        /** Joins on its own preferences (another package name: another device) or on this device's. */
        public static Player join(Context device, String packageName) throws Exception {
            // Throws if OnlineClient has no static field named "instance".
            Player p = new Player();
            Field instance = OnlineClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Nulls the cached singleton so that getInstance builds a new client for this player
            // instead of returning an earlier one.
            instance.set(null, null);
            // Only getPackageName changes, so a different package name gives the player storage
            // apart from the screen's. A null name shares the device's own, which gives the
            // screen's id.
            Context context = packageName == null ? device : new ContextWrapper(device) {
                @Override
                public String getPackageName() {
                    return packageName;
                }
            };
            p.client = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", context),
                    SocketConnection.fromSetting("hs.veltetra.example", 33579));
            // The listener is added before connect so no early callback is missed.
            p.client.addListener(p.listener());
            p.client.connect();
            // Connecting is asynchronous, so join returns only once the socket is up.
            await(() -> p.client.isConnected());
            return p;
        }

        /** The winner searches first, so it moves first, and wins in column 3 with its fourth disc. */
        public static void win(Player winner, Player loser, String mode) throws InterruptedException {
            // Clearing both matches makes the await below wait for this match's invites and not a
            // leftover one.
            winner.match = loser.match = null;
            winner.heard.clear();
            winner.client.setMatchmaking(true, new Client.MatchmakingRules(mode), null);
            // The winner's search has been registered once it hears onStatistics. Only then does
            // the loser search, so the winner is the first to search.
            await(() -> winner.heard.contains("onStatistics"));
            loser.client.setMatchmaking(true, new Client.MatchmakingRules(mode), null);
            await(() -> winner.match != null && loser.match != null);
            for (int n = 1; n <= 7; n++) {
                // Odd moves are the winner's, in column 3; even moves are the loser's, in column
                // 4. So moves 1, 3, 5 and 7 stack four winner discs in column 3.
                Player mover = n % 2 == 1 ? winner : loser, waiter = n % 2 == 1 ? loser : winner;
                String column = n % 2 == 1 ? "3" : "4";
                // The last argument is true only on move 7, the winner's fourth disc.
                mover.client.sendMove(mover.match, n, column, n == 7);
                final int count = n;
                // Each move must be acknowledged to its sender and seen by the other player before
                // the next one is sent. For example, n = 4 waits for loser.acked == 4 and
                // winner.lastMove equal to "4:4".
                await(() -> mover.acked == count && waiter.lastMove.equals(count + ":" + column));
            }
        }

        ClientListener listener() {
            // A single proxy implements both listener interfaces, so the same recorder also gets
            // match callbacks after onInvite.
            return (ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientListener.class, MatchListener.class}, (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("onRoomEvent"))
                    heard.add("revent " + ((ChatMessage) args[1]).getParam("e") + " " + ((ChatMessage) args[1]).getParam("w"));
                else
                    heard.add(name);
                if (name.equals("onInvite")) {
                    match = (MatchSession) args[0];
                    // Makes this proxy the match's listener, so move acknowledgements and remote
                    // moves update acked and lastMove.
                    match.setListener((MatchListener) proxy);
                } else if (name.equals("onMoveAcknowledged"))
                    acked = (Integer) args[1];
                else if (name.equals("onRemoteMove"))
                    lastMove = args[2] + ":" + args[3];
                // Every callback returns null, which is what a void listener method expects.
                return null;
            });
        }
    }

    @Test
    public void anAccountIsCreatedAfterTheFormsMistakesThenLogsOutAndLogsInAgain() throws Exception {
        // The account card opens a sub-menu whose create card shows the form.
        card(R.string.manage_account);
        card(R.string.manage_create);
        type(R.id.username, "al");
        type(R.id.password, "secret1");
        type(R.id.repeatPassword, "secret2");
        click(R.id.confirm);
        // "al" is shorter than the 6-character minimum, and the two passwords differ, so both
        // fields show errors at once.
        assertEquals(activity.getString(R.string.form_too_short, 6), ((EditText) page().findViewById(R.id.username)).getError().toString());
        assertEquals(activity.getString(R.string.form_repeated_pass_dont_match), ((EditText) page().findViewById(R.id.repeatPassword)).getError().toString());

        type(R.id.username, "alice01");
        type(R.id.repeatPassword, "secret1");
        click(R.id.confirm);
        // After a valid submit the confirm button is disabled while the create request runs.
        assertFalse(page().findViewById(R.id.confirm).isEnabled());
        await(() -> activity.getString(R.string.create_correct, "alice01").equals(ShadowToast.getTextOfLatestToast()));
        // A created account is marked as a custom user in preferences.
        assertEquals("1", prefs.getString("customUser", ""));

        card(R.string.manage_account);
        card(R.string.manage_logout);
        // Logging out empties the stored public id.
        assertEquals("", prefs.getString("publicid", ""));

        card(R.string.manage_account);
        card(R.string.manage_login);
        type(R.id.username, "alice01");
        type(R.id.password, "wrong12");
        click(R.id.login);
        // A wrong password is rejected by the server, and the rejection shows as a toast.
        await(() -> activity.getString(R.string.rest_not_authenticated).equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.password, "secret1");
        click(R.id.login);
        await(() -> activity.getString(R.string.login_correct, "alice01").equals(ShadowToast.getTextOfLatestToast()));

        // The account logs in over the game server's socket too.
        card(R.string.favorites);
        // Opening favourites makes the backend connect, so the socket login can be checked with
        // the new id.
        await(() -> app().isConnected());
        assertEquals("alice01", app().getPublicId());
    }

    @Test
    public void aRandomIdIsMadeAnAccountUnlessTheNameIsTaken() throws Exception {
        card(R.string.favorites);
        // Connecting first gives the device a random id, and the migrate action turns that id into
        // an account.
        await(() -> app().isConnected());
        activity.onBackPressed();

        card(R.string.manage_account);
        card(R.string.manage_migrate);
        type(R.id.username, "bobby01");
        type(R.id.password, "secret1");
        type(R.id.repeatPassword, "secret1");
        // The name is taken just before confirming, so the server, not the form, rejects it.
        takeName("bobby01");
        click(R.id.confirm);
        // The server's message is shown both as a toast and as the username field's error.
        await(() -> "That name is taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("That name is taken.", ((EditText) page().findViewById(R.id.username)).getError().toString());

        type(R.id.username, "bobby02");
        click(R.id.confirm);
        await(() -> activity.getString(R.string.migrate_correct, "bobby02").equals(ShadowToast.getTextOfLatestToast()));
        // After the migration the stored id is the chosen name, and the next socket connection
        // uses it.
        assertEquals("bobby02", prefs.getString("publicid", ""));
        card(R.string.favorites);
        await(() -> app().isConnected());
        assertEquals("bobby02", app().getPublicId());
    }

    /** Another device takes the name first, with the app's create call. */
    private void takeName(String name) throws Exception {
        // Calls the create endpoint directly over HTTP, as another device would.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + accounts.getPort() + "/users/" + name + "/create").openConnection();
        // With doOutput set, HttpURLConnection sends the body as a POST.
        c.setDoOutput(true);
        // h is HashUtil.hash of the name followed by the action word.
        c.getOutputStream().write(new JSONObject().put("a", "create").put("u", name).put("p", "x").put("h", HashUtil.hash(name + "create")).toString().getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void theAccountPanelAndPreferencesCardsOpenTheirPages() throws Exception {
        // Preset preferences make the device look logged in with a custom account without a server
        // round trip.
        prefs.edit().putString("publicid", "carol01").putString("customUser", "1").commit();
        card(R.string.manage_account);
        card(R.string.manage_panel);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The panel card opens the account panel in a browser through an ACTION_VIEW intent.
        assertEquals("https://api.vendor.example/uac/panel/", web.getDataString());
        card(R.string.manage_legacy_preferences);
        assertEquals(GamePreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the legacy preferences also finishes the online screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFavouriteIsAddedByCodeWithItsStatsAndDeletedAfterConfirming() throws Exception {
        // The friend joins with its own storage, so it gets an id different from the screen's.
        String friend = player("com.syneza.veltetra.other").client.getPublicId();
        card(R.string.favorites);
        await(() -> app().isConnected());
        type(R.id.editFavorite, "ab");
        click(R.id.addButton);
        // "ab" fails a local check, so its toast is shown without waiting for the server.
        assertEquals(activity.getString(R.string.add_favorite_failed_not_a_code), toast());
        type(R.id.editFavorite, app().getPublicId());
        click(R.id.addButton);
        // The device's own id is refused locally as well.
        assertEquals(activity.getString(R.string.add_favorite_failed_yourself), toast());
        type(R.id.editFavorite, "nobody1");
        click(R.id.addButton);
        // "nobody1" passes the local checks, but the server reports that no such player exists, so
        // the test has to wait.
        await(() -> activity.getString(R.string.add_favorite_failed_not_exists).equals(ShadowToast.getTextOfLatestToast()));

        // The code is padded with spaces and upper-cased; it is still stored as the friend's id,
        // as hasEntry checks.
        type(R.id.editFavorite, " " + friend.toUpperCase() + " ");
        click(R.id.addButton);
        await(() -> AppController.getInstance(activity).hasEntry(friend));
        assertEquals(1, ((ListView) page().findViewById(R.id.listFavorites)).getAdapter().getCount());

        // A won game against the favourite, as the online game records it, shows on its row.
        StatsUpdater.recordGameStart(1, "s1", friend, "");
        // One WIN is recorded against the friend through the same StatsUpdater calls the online
        // game makes.
        StatsUpdater.recordGameResult(activity, 1, "s1", 0, friend, "", PlayStats.Outcome.WIN);
        // Going back and reopening rebuilds the list, so the new row shows the stats.
        activity.onBackPressed();
        card(R.string.favorites);
        ListView list = page().findViewById(R.id.listFavorites);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(friend, ((TextView) row.findViewById(R.id.favoriteid)).getText().toString());
        // One win, no draws and no losses, formatted through the favorite_stats string.
        assertEquals(activity.getString(R.string.favorite_stats, 1, 0, 0), ((TextView) row.findViewById(R.id.favoriteStats)).getText().toString());

        // The delete is done while connected, since the removal goes through the backend.
        await(() -> app().isConnected());
        row.findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirm handler's posted work before checking that the entry and the row are
        // gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppController.getInstance(activity).hasEntry(friend));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theRankingPageAndALeaderboardAreFilledFromTheServer() throws Exception {
        // This device (as the screen's own id) wins a 6x7 game against another player.
        Player me = player(null), other = player("com.syneza.veltetra.other");
        Player.win(me, other, "");
        me.client.disconnect();
        // The player's connection is fully closed before the ranking screen connects on the same
        // id.
        await(() -> me.client.getState() == Client.ConnectionState.DISCONNECTED);

        card(R.string.ranking);
        ListView list = page().findViewById(R.id.onlineMenuList);
        // Item 2 is the 6x7 card, item 1 is the overall card, and item 3 is a mode with no games
        // played.
        MugCard sixBySeven = (MugCard) list.getAdapter().getItem(2);
        await(() -> sixBySeven.getShortDescription().startsWith("Rating 1516"));
        assertTrue(((MugCard) list.getAdapter().getItem(1)).getShortDescription().startsWith("Experience 10"));
        assertEquals(activity.getString(R.string.mugs_ranking_no_data), ((MugCard) list.getAdapter().getItem(3)).getShortDescription());

        card(R.string.mugs_ranking_6x7_boards);
        await(() -> page().findViewById(R.id.rankingBox).getVisibility() == View.VISIBLE);
        assertEquals("1", text(R.id.positionAbsolute));
        // The table has two rows.
        assertEquals(2, ((TableLayout) page().findViewById(R.id.ranking_global_table)).getChildCount());
        activity.onBackPressed();
        // Going back shows the same list object, because the switcher kept the ranking page.
        assertEquals(list, page().findViewById(R.id.onlineMenuList));
    }

    @Test
    public void aGamePublishedInTheRoomStartsWhenItsPublisherAcceptsAnotherPlayer() throws Exception {
        Player other = player("com.syneza.veltetra.other");
        // The other player is in room "c4" first, so it hears the screen arrive.
        other.client.joinRoom("c4", Collections.emptyList());
        card(R.string.casual_room);
        // The screen counts as in the room once the other player hears an "in" event carrying the
        // screen's id.
        await(() -> app().isConnected() && other.heard.contains("revent in " + app().getPublicId()));
        click(R.id.publishButton);
        click(R.id.publish7x7);
        click(R.id.publish60sec);
        ((CheckBox) page().findViewById(R.id.autoacceptCheckbox)).setChecked(false);
        click(R.id.confirmPublishButton);
        String me = app().getPublicId();
        await(() -> other.heard.contains("revent pub " + me));
        // Our own game is confirmed, not listed as one to join.
        await(() -> text(R.id.publishedInfoHeader).startsWith("Your game 7x7, 60 s"));

        // The other player asks to join the screen's game, which puts one row in the pending
        // requests.
        other.client.sendRoomRequest("c4", me);
        tapTheOnlyRow(R.id.pendingRequestsList, R.string.mugs_room_accept, other);
        assertEquals(7, other.match.getSettings().getRows());
        assertEquals(7, other.match.getSettings().getCols());
        // Turn time is in milliseconds: the 60-second option gives 60000.
        assertEquals(60000, other.match.getTurnTime());
    }

    @Test
    public void aPlayerJoinsAGamePublishedWithAutoAcceptAndLeavingQuitsTheRoom() throws Exception {
        Player other = player("com.syneza.veltetra.other");
        other.client.joinRoom("c4", Collections.emptyList());
        // The other player publishes by hand with a raw "rpub" message carrying the room, a 6x7
        // board, a 20-second turn and auto-accept.
        ChatMessage pub = ChatMessage.create("rpub", other.client.getPublicId(), other.client.getPublicId());
        pub.setParam("n", "c4");
        pub.setParam("frr", "6");
        pub.setParam("frc", "7");
        pub.setParam("match_turn_time", "20");
        pub.setParam("aa", "yes");
        other.client.send(pub);
        // The publish has reached the room once its own publisher hears the event.
        await(() -> other.heard.contains("revent pub " + other.client.getPublicId()));

        card(R.string.casual_room);
        ListView games = page().findViewById(R.id.publishedGamesList);
        // Entering the room fills the list with the one published game.
        await(() -> games.getAdapter().getCount() == 1);
        activity.onBackPressed();
        // Going back leaves the room, and the other player hears an "out" event with the screen's
        // id.
        await(() -> other.heard.contains("revent out " + app().getPublicId()));

        card(R.string.casual_room);
        // Reopening the room lists the game again, and joining it starts without the publisher
        // accepting.
        tapTheOnlyRow(R.id.publishedGamesList, R.string.mugs_room_join_autoaccept, other);
    }

    /** Taps the one row of a room list, showing the given action, and sees the room's match start for both. */
    private void tapTheOnlyRow(int listId, int action, Player other) throws Exception {
        ListView list = page().findViewById(listId);
        await(() -> list.getAdapter().getCount() == 1);
        // The row is built from the adapter, since the ListView isn't laid out under the test
        // runner.
        View row = list.getAdapter().getView(0, null, list);
        // The label checks which flow the row offers: accepting a request or joining an
        // auto-accept game.
        assertEquals(activity.getString(action), ((TextView) row.findViewById(R.id.cardAction)).getText().toString());
        row.performClick();
        // Both sides have started once the other player has a match and the screen shows its
        // starting countdown.
        await(() -> other.match != null && page().findViewById(R.id.starting_counter_text) != null);
        assertEquals("c4", other.match.getRoom());
    }
}
