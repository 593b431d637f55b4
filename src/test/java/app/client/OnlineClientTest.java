/*
 * Runs the online client against a GameServer started inside the test on a loopback port. It
 * covers: registration and then login with the stored id; refusal of a changed secret;
 * reconnection after a dropped link and the final retry-limit result once the server is gone;
 * matchmaking of two devices through a full game and its rating; and a rematch that is then left.
 * Each test gets a new server whose port is published through the veltetra.server system property
 * before any client is built. Recorder captures the listener callbacks, and await pumps the main
 * looper until a recorded value shows up.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import gameserver.GameServer;
import message.ChatMessage;
import net.SharedPrefsStorage;
import net.SocketConnection;

/**
 * The online client against the stand-in game server on a loopback port, built as
 * VelteTraApplication.getBackend builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineClientTest {
    private final Context device = RuntimeEnvironment.getApplication();
    /** A second device: its own default preferences, so its own uuid and public id. */
    private final Context otherDevice = new ContextWrapper(device) {
        @Override
        public String getPackageName() {
            return "com.syneza.veltetra.other";
        }
    };
    /**
     * Every client a test starts, kept so stopAll can disconnect each one before the server
     * closes.
     */
    private final List<Client> clients = new ArrayList<>();
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0, 14);
        // The port is read back with getPort because the server is created with port 0 rather than
        // a fixed number.
        System.setProperty("veltetra.server", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stopAll() {
        for (Client c : clients)
            c.disconnect();
        server.close();
        // Clearing the property keeps this loopback address from leaking into later test classes.
        System.clearProperty("veltetra.server");
    }

    /** One start of the app: a new OnlineClient (the singleton is cleared first), connecting. */
    private Client start(Context context, Recorder listener) throws Exception {
        // OnlineClient keeps its singleton in the static field named instance. Setting it to null
        // makes getInstance build a new client instead of returning the previous one.
        Field instance = OnlineClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The storage is built over the given context's preferences, so that context decides which
        // stored values, such as publicid and auth, the client reads and writes between starts.
        Client c = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", context),
                SocketConnection.fromSetting("hs.veltetra.example", 33579));
        clients.add(c);
        // The listener is added before connect, so no login result or state change from the
        // connection is missed.
        c.addListener(listener);
        c.connect();
        return c;
    }

    private Client logged(Context context, Recorder listener) throws Exception {
        Client c = start(context, listener);
        await(() -> c.getState() == ConnectionState.LOGGED, 5);
        return c;
    }

    /** Runs the main looper (where the client's callbacks arrive) until done, at most the given seconds. */
    private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // seconds * 100 rounds with about 10 ms of sleep each, so a limit of 5 allows up to 500
        // rounds. The condition is checked right after each idle, so a callback is seen as soon as
        // the looper has run it.
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so a condition that never turns true ends the test here.
        fail("timed out");
    }

    @Test
    public void firstStartRegistersAndSecondStartLogsInWithTheStoredId() throws Exception {
        Client first = logged(device, new Recorder());
        // The first login leaves the public id in default preferences under publicid, and it must
        // equal what the client reports.
        String id = PreferenceManager.getDefaultSharedPreferences(device).getString("publicid", "");
        assertEquals(id, first.getPublicId());
        assertTrue(first.hasPublicId());
        first.disconnect();
        await(() -> first.getState() == ConnectionState.DISCONNECTED, 5);

        // Same device context but a new client instance: it must come back with the stored id, so
        // the public id is unchanged.
        Client second = logged(device, new Recorder());
        assertEquals(id, second.getPublicId());
    }

    @Test
    public void aForgedSecretIsRefused() throws Exception {
        // The first login stores an identity. Disconnecting first lets the next start read the
        // value changed below.
        logged(device, new Recorder()).disconnect();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);
        // commit writes synchronously, so the changed auth value is in place before start reads
        // it.
        prefs.edit().putString("auth", "forged").commit();
        Recorder r = new Recorder();
        start(device, r);
        // The wait is on the login result rather than the state, since a refused login never
        // reaches LOGGED.
        await(() -> r.result != null, 5);
        assertEquals(LoginResult.FORBIDDEN, r.result);
    }

    @Test
    public void theLinkComesBackAfterADropAndGivesUpAfterTheThird() throws Exception {
        Recorder r = new Recorder();
        Client c = logged(device, r);
        // Reading the private transport field lets the test close the link itself instead of going
        // through Client.disconnect.
        Field transport = OnlineClient.class.getDeclaredField("transport");
        transport.setAccessible(true);
        // Drops the socket under the client, which still wants its connection.
        ((Transport) transport.get(c)).disconnect();
        // The first wait sees the drop; the second sees the client connect and log in again
        // without any call from the test.
        await(() -> c.getState() == ConnectionState.DISCONNECTED, 5);
        await(() -> c.getState() == ConnectionState.LOGGED, 5);

        server.close();
        // Ten seconds are allowed here because several reconnect attempts have to fail before the
        // limit is reported.
        await(() -> r.result != null, 10);
        assertEquals(LoginResult.RETRY_LIMIT_REACHED, r.result);
    }

    /** Two players searching the same mode; returns {host, guest} sessions with their clients. */
    private Object[] match(Recorder ra, Recorder rb) throws Exception {
        // The two contexts hold different stored identities, so the two clients log in as two
        // different players.
        Client a = logged(device, ra);
        Client b = logged(otherDevice, rb);
        a.setMatchmaking(true, new Client.MatchmakingRules("mugs7x7"), null);
        b.setMatchmaking(true, new Client.MatchmakingRules("mugs7x7"), null);
        // Both invites must arrive before either session gets its MatchListener.
        await(() -> ra.invite != null && rb.invite != null, 5);
        ra.invite.setListener(ra);
        rb.invite.setListener(rb);
        // Orders the result by who moves first: indices 0 and 1 are the first mover's client and
        // recorder, 2 and 3 the other side's, whichever of a and b that turns out to be.
        return ra.invite.getFirstMoverId().equals(a.getPublicId()) ? new Object[]{a, ra, b, rb} : new Object[]{b, rb, a, ra};
    }

    /** The host drops four discs in column 3, the guest in column 4; every move acked and relayed. */
    private void playToHostWin(Object[] m) throws Exception {
        for (int n = 1; n <= 7; n++) {
            // Odd moves are the host's (index 0), even moves the guest's (index 2). The mover's
            // recorder is at mover + 1 and the opponent's at 3 - mover. For example, n = 1 gives
            // mover 0, me = m[1], opp = m[3] and column "3"; n = 2 gives mover 2, me = m[3], opp =
            // m[1] and column "4".
            int mover = n % 2 == 1 ? 0 : 2;
            Recorder me = (Recorder) m[mover + 1], opp = (Recorder) m[3 - mover];
            String column = n % 2 == 1 ? "3" : "4";
            ((Client) m[mover]).sendMove(me.invite, n, column, n == 7);
            // The lambda below needs an effectively final copy of n.
            final int count = n;
            // Each move must be acknowledged to the mover with its count and seen by the opponent
            // as the same "count:column" before the next one is sent, so moves never overlap.
            await(() -> me.acked == count && (count + ":" + column).equals(opp.lastMove), 5);
        }
    }

    @Test
    public void twoSearchersAreMatchedAndPlayToAWin() throws Exception {
        Recorder ra = new Recorder(), rb = new Recorder();
        Object[] m = match(ra, rb);
        Client host = (Client) m[0], guest = (Client) m[2];
        MatchSession hs = ((Recorder) m[1]).invite, gs = ((Recorder) m[3]).invite;
        assertEquals(hs.getToken(), gs.getToken());
        assertEquals(guest.getPublicId(), hs.getRemoteId());
        assertEquals(host.getPublicId(), gs.getRemoteId());
        // Both sides agree that the host moves first, on a 7x7 board.
        assertEquals(host.getPublicId(), hs.getFirstMoverId());
        assertEquals(host.getPublicId(), gs.getFirstMoverId());
        assertEquals(7, gs.getSettings().getRows());

        playToHostWin(m);
        host.requestRatings();
        Recorder hr = (Recorder) m[1];
        await(() -> hr.ratings != null, 5);
        assertTrue(hr.ratings.stream().anyMatch(r -> r.getName().equals("mugs7x7") && r.getCategory().equals("glb") && r.getScore().equals("1516")));
        host.requestLeaderboard("mugs7x7");
        await(() -> hr.profile != null, 5);
        // After its only game was a win, the host is expected at index 1 of the global list.
        assertEquals("1", hr.profile.getOwnGlobal().getIndex());
    }

    @Test
    public void aRematchStartsANewSessionAndLeavingClosesItForTheOther() throws Exception {
        Recorder ra = new Recorder(), rb = new Recorder();
        Object[] m = match(ra, rb);
        playToHostWin(m);
        Client host = (Client) m[0], guest = (Client) m[2];
        Recorder hr = (Recorder) m[1], gr = (Recorder) m[3];
        // The host asks first; the guest asks only after onRematchStarted has reached it, and then
        // both receive the new session through onNextSession.
        host.requestRematch(hr.invite);
        await(() -> gr.events.contains("rematch started"), 5);
        guest.requestRematch(gr.invite);
        await(() -> hr.rematch != null && gr.rematch != null, 5);
        assertEquals(hr.rematch.getToken(), gr.rematch.getToken());
        // The rematch is a separate session with a token of its own.
        assertNotEquals(hr.invite.getToken(), hr.rematch.getToken());
        // The guest moves first in the rematch.
        assertEquals(guest.getPublicId(), hr.rematch.getFirstMoverId());

        // Both rematch sessions are registered with their clients, and the guest's gets its
        // listener, before the host leaves, so the guest's recorder can hear onClosed for it.
        host.addSession(hr.rematch);
        guest.addSession(gr.rematch);
        gr.rematch.setListener(gr);
        host.leaveSession(hr.rematch, false);
        // Leaving on the host side must reach the guest as onClosed for the same token.
        await(() -> gr.events.contains("closed " + gr.rematch.getToken()), 5);
    }

    /**
     * Keeps only what the tests read: the login result, the invite and rematch sessions, ratings,
     * the leaderboard profile, the last acknowledged move count, the last remote move, and
     * rematch-started and closed events. The remaining callbacks do nothing.
     */
    static class Recorder implements ClientListener, MatchListener {
        final List<String> events = new ArrayList<>();
        LoginResult result;
        MatchSession invite;
        MatchSession rematch;
        List<Rating> ratings;
        UserProfile profile;
        int acked;
        String lastMove;

        @Override
        public void onRoomEvent(String room, ChatMessage msg) {
        }

        @Override
        public void onInvite(MatchSession s) {
            invite = s;
        }

        @Override
        public void onLoginResult(LoginResult loginResult, String message) {
            result = loginResult;
        }

        @Override
        public void onFavoriteAdded(String user, boolean added, ChatMessage m) {
        }

        @Override
        public void onLeaderboard(UserProfile profile) {
            this.profile = profile;
        }

        @Override
        public void onRatings(List<Rating> ratings, int month, int lastMonth) {
            this.ratings = ratings;
        }

        @Override
        public void onRanking(String topic, String container, Map<String, String> reqValues, List<Map<String, String>> values) {
        }

        @Override
        public void onRoomJoined(String room, boolean joined) {
        }

        @Override
        public void onFavorites(Collection<String> who, String comment) {
        }

        @Override
        public void onStateChanged(ConnectionState state) {
        }

        @Override
        public void onFavoriteRemoved(String user, boolean removed) {
        }

        @Override
        public void onNextSession(MatchSession session) {
            rematch = session;
        }

        @Override
        public void onStatistics(Statistics stats) {
        }

        @Override
        public void onGameRatings(List<GameRating> ratings) {
        }

        @Override
        public void onDeactivated(MatchSession session) {
        }

        @Override
        public void onCompleteRequested(MatchSession session) {
        }

        @Override
        public void onRematchStarted(MatchSession session) {
            events.add("rematch started");
        }

        @Override
        public void onRemoteMove(MatchSession session, String from, int count, String column, long elapsed) {
            // Stored as "count:column" so playToHostWin can compare it with the count and column
            // the mover sent.
            lastMove = count + ":" + column;
        }

        @Override
        public void onMoveAcknowledged(MatchSession session, int count, long elapsed) {
            acked = count;
        }

        @Override
        public void onClosed(MatchSession session, MatchSession.SessionStatus status) {
            events.add("closed " + session.getToken());
        }

        @Override
        public void onRematchReady(MatchSession session, MatchSession rematchSession) {
        }

        @Override
        public void onStateChanged(MatchSession session, String playerId, MatchSession.PlayerState state, MatchSession.QuitReason reason, long timeRemainingMs) {
        }
    }
}
