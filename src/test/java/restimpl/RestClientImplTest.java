/*
 * Posts JSON account-creation bodies through RestClientImpl and waits for RestCallback answers.
 * The veltetra.accounts setting sends the requests to a local AccountServer, even though the URLs
 * name another host. Answer records the code, the body or the failure, and asserts that it is
 * called on the main thread. post() idles the main looper until one of these arrives.
 */
package restimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.AccountServer;
import gameserver.GameServer;
import rest.RestCallback;
import util.HashUtil;

/**
 * The rest client as the online screen builds it, sent by the veltetra.accounts setting to the
 * account service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientImplTest {
    private GameServer game;
    private AccountServer accounts;

    @Before
    public void startServers() throws Exception {
        // Port 0 lets each server take a free port; the account server is given the game server.
        game = new GameServer(0, 14);
        accounts = new AccountServer(game, 0);
        // The setting is set before any client is built and cleared after each test, so requests
        // go to this account server.
        System.setProperty("veltetra.accounts", "http://127.0.0.1:" + accounts.getPort());
    }

    @After
    public void stopServers() {
        accounts.close();
        game.close();
        System.clearProperty("veltetra.accounts");
    }

    /** One answer, checked to arrive on the main thread. */
    static class Answer implements RestCallback {
        Integer code;
        JSONObject body;
        IOException failure;

        @Override
        public void onResponse(int httpCode, JSONObject body) {
            // A call off the main thread fails here, inside the callback.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            code = httpCode;
            this.body = body;
        }

        @Override
        public void onFailure(IOException error) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            failure = error;
        }
    }

    private static Answer post(String url, String name) throws Exception {
        // The body carries the action, the name and two hashes made with HashUtil, so the same
        // name always gives the same body.
        JSONObject body = new JSONObject().put("a", "create").put("u", name).put("p", HashUtil.hash("secret1")).put("h", HashUtil.hash(name + "create"));
        Answer a = new Answer();
        new RestClientImpl(new RestClientBuilder().build()).post(url, body, a);
        // The answer only runs when the main looper is idled, so the loop idles and sleeps 10 ms
        // up to 500 times, about 5 s, before giving up.
        for (int i = 0; i < 500 && a.code == null && a.failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (a.code == null && a.failure == null)
            fail("timed out");
        return a;
    }

    @Test
    public void answersComeWithTheirJsonBodyOrNone() throws Exception {
        Answer made = post("https://api.game-service.example/users/alice01/create", "alice01");
        assertEquals(200, (int) made.code);
        // The first create of a name succeeds and returns its publicid; the second of the same
        // name gets 409, with "u" as the error field.
        assertEquals("alice01", made.body.getString("publicid"));
        Answer taken = post("https://api.game-service.example/users/alice01/create", "alice01");
        assertEquals(409, (int) taken.code);
        assertEquals("u", taken.body.getString("error_field"));
        // An answer that is no JSON object (the stand-in's server has nothing at this path).
        Answer none = post("https://api.game-service.example/other", "bobby01");
        assertEquals(404, (int) none.code);
        assertNull(none.body);
    }

    @Test
    public void noServiceIsAConnectionFailure() throws Exception {
        int port;
        // A port taken and released at once has no listener, so the post below is refused and ends
        // in onFailure with no code.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("veltetra.accounts", "http://127.0.0.1:" + port);
        Answer a = post("https://api.game-service.example/users/carol01/create", "carol01");
        assertNull(a.code);
        assertNotNull(a.failure);
    }
}
