package restimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.client.Client;
import app.client.ClientListener;
import app.client.OnlineClient;
import gameserver.AccountServer;
import gameserver.GameServer;
import net.SharedPrefsStorage;
import net.SocketConnection;
import rest.RestCallback;
import util.HashUtil;

/**
 * The account calls as OnlineVelteTraActivity makes them (same URLs and bodies), through the rest
 * client against the account service stand-in, then the login over the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientImplTest
{
	private static final String SERVICE = "https://api.game-service.example/users/";
	private final Context device = RuntimeEnvironment.getApplication();
	private GameServer game;
	private AccountServer accounts;
	private final List<Client> clients = new ArrayList<>();

	@Before
	public void startServers() throws Exception
	{
		game = new GameServer(0, 14);
		accounts = new AccountServer(game, 0);
		System.setProperty("veltetra.server", "127.0.0.1:" + game.getPort());
		System.setProperty("veltetra.accounts", "http://127.0.0.1:" + accounts.getPort());
	}

	@After
	public void stopServers()
	{
		for (Client c : clients)
			c.refresh();
		accounts.close();
		game.close();
		System.clearProperty("veltetra.server");
		System.clearProperty("veltetra.accounts");
	}

	/** One answer, checked to arrive on the main thread. */
	static class Answer implements RestCallback
	{
		Integer code;
		JSONObject body;
		IOException failure;

		@Override
		public void onResponse(int httpCode, JSONObject body)
		{
			assertTrue(Looper.getMainLooper().isCurrentThread());
			code = httpCode;
			this.body = body;
		}

		@Override
		public void onFailure(IOException error)
		{
			assertTrue(Looper.getMainLooper().isCurrentThread());
			failure = error;
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private Answer post(String id, String action, Object... keysAndValues) throws Exception
	{
		JSONObject body = new JSONObject().put("a", action);
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.put((String) keysAndValues[i], keysAndValues[i + 1]);
		Answer a = new Answer();
		new RestClientImpl(new RestClientBuilder().build()).post(SERVICE + id + "/" + action, body, a);
		await(() -> a.code != null || a.failure != null);
		return a;
	}

	private Answer create(String name, String password) throws Exception
	{
		return post(name, "create", "u", name, "p", HashUtil.hash(password), "h", HashUtil.hash(name + "create"), "lang", "en");
	}

	/** Stores the answer as the activity's storeCredentials does. */
	private void store(JSONObject body) throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(device).edit().putString("publicid", body.getString("publicid"))
				.putString("auth", body.getString("token")).putString("customUser", "1").putString("online_alias", " ").commit();
	}

	private Client connect(OnlineClientListener listener) throws Exception
	{
		Field instance = OnlineClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Client c = OnlineClient.getInstance("YOUR_APP_ID", "YOUR_APP_SECRET", new SharedPrefsStorage("com.syneza.veltetra", device),
				SocketConnection.fromSetting("hs.veltetra.example", 33579));
		clients.add(c);
		c.addListener(listener.proxy());
		c.reset();
		await(() -> c.getState() == Client.ConnectionState.LOGGED || listener.result != null);
		return c;
	}

	@Test
	public void aCreatedAccountLogsInWithItsPasswordAndOverTheSocket() throws Exception
	{
		Answer made = create("alice01", "secret1");
		assertEquals(200, (int) made.code);
		assertEquals("alice01", made.body.getString("publicid"));

		Answer login = post("alice01", "token", "u", "alice01", "p", HashUtil.hash("secret1"));
		assertEquals(200, (int) login.code);
		assertEquals(made.body.getString("token"), login.body.getString("token"));
		store(login.body);
		Client c = connect(new OnlineClientListener());
		assertEquals(Client.ConnectionState.LOGGED, c.getState());
		assertEquals("alice01", c.getToken());
	}

	@Test
	public void refusalsCarryTheMessageAndTheFieldTheFormShows() throws Exception
	{
		Answer shortName = create("al", "secret1");
		assertEquals(400, (int) shortName.code);
		assertEquals("u", shortName.body.getString("error_field"));

		create("bobby01", "secret1");
		Answer taken = create("bobby01", "other12");
		assertEquals(409, (int) taken.code);
		assertEquals("u", taken.body.getString("error_field"));

		Answer badMail = post("carol01", "create", "u", "carol01", "e", "no address", "p", HashUtil.hash("secret1"), "h", HashUtil.hash("carol01create"));
		assertEquals("e", badMail.body.getString("error_field"));

		Answer wrongPassword = post("bobby01", "token", "u", "bobby01", "p", HashUtil.hash("secret2"));
		assertEquals(403, (int) wrongPassword.code);
		Answer unsigned = post("dave001", "create", "u", "dave001", "p", HashUtil.hash("secret1"), "h", "forged");
		assertEquals(403, (int) unsigned.code);
	}

	@Test
	public void aRandomIdBecomesAnAccountWithItsFavouritesAndTheOldIdIsGone() throws Exception
	{
		create("friend01", "secret1");
		Client random = connect(new OnlineClientListener());
		String oldId = random.getToken();
		random.subscribe("friend01");
		random.refresh();
		await(() -> random.getState() == Client.ConnectionState.DISCONNECTED);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);

		Answer moved = post(oldId, "migrate", "u", oldId, "target", "erin0001", "token", prefs.getString("auth", ""),
				"p", HashUtil.hash("secret1"), "lang", "en", "favs", new JSONArray(List.of("friend01")));
		assertEquals(200, (int) moved.code);
		assertEquals("erin0001", moved.body.getString("publicid"));
		store(moved.body);
		OnlineClientListener listener = new OnlineClientListener();
		Client account = connect(listener);
		assertEquals("erin0001", account.getToken());
		await(() -> listener.favourites != null);
		assertTrue(listener.favourites.contains("friend01"));

		Answer again = post(oldId, "migrate", "u", oldId, "target", "erin0002", "token", prefs.getString("auth", ""), "p", HashUtil.hash("secret1"));
		assertEquals(403, (int) again.code);
	}

	@Test
	public void noServiceIsAConnectionFailure() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		System.setProperty("veltetra.accounts", "http://127.0.0.1:" + port);
		Answer a = create("frank01", "secret1");
		assertNull(a.code);
		assertNotNull(a.failure);
	}

	/** Keeps the login result and the favourites sent at login; the other events don't matter here. */
	static class OnlineClientListener implements InvocationHandler
	{
		Object result;
		Collection<String> favourites;

		@SuppressWarnings("unchecked")
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("onLoginResult"))
				result = args[0];
			else if (method.getName().equals("onRoomUsers"))
				favourites = (Collection<String>) args[0];
			return null;
		}

		ClientListener proxy()
		{
			return (ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientListener.class}, this);
		}
	}
}
