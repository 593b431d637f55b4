/*
 * STAND-IN ACCOUNT SERVICE, not the real one (which can't be had): plain HTTP on a loopback port
 * that answers the app's account calls, POST /users/{id}/create, /token and /migrate with a JSON
 * body, as the real service does over HTTPS. Its accounts are the game server stand-in's users
 * (GameServer.users, same process), so a name made here logs in over the game server's socket
 * with the token returned here. Passwords are kept as the hashes the app sends. All in memory.
 * Start it with the command in README.md ("Account service stand-in").
 */
package gameserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.HashUtil;

public class AccountServer {
    private final GameServer game;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Password hash by account name. */
    private final Map<String, String> passwords = new HashMap<>();

    /** A refused call: the HTTP status and the body the app reads (error, error_field). */
    private static class Refusal extends Exception {
        final int status;
        final String field;

        Refusal(int status, String error, String field) {
            super(error);
            this.status = status;
            this.field = field;
        }
    }

    /** Listens on the loopback port (0 picks a free one) for the accounts of the given game server. */
    public AccountServer(GameServer game, int port) throws IOException {
        this.game = game;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/users/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 33579, 14);
        AccountServer accounts = new AccountServer(game, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Game server and account service stand-ins (client: -Dveltetra.server=127.0.0.1:" + game.getPort()
                + " -Dveltetra.accounts=http://127.0.0.1:" + accounts.getPort() + ")");
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getRawPath().split("/");
        int status = 200;
        JSONObject answer;
        try {
            if (!x.getRequestMethod().equals("POST") || path.length != 4)
                throw new Refusal(404, "Not found.", null);
            String id = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
            JSONObject body;
            try {
                body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refusal(400, "The request is not JSON.", null);
            }
            if (!path[3].equals(body.optString("a")))
                throw new Refusal(400, "Unknown action.", null);
            synchronized (game) {
                switch (path[3]) {
                    case "create":
                        answer = create(id, body);
                        break;
                    case "token":
                        answer = token(id, body);
                        break;
                    case "migrate":
                        answer = migrate(id, body);
                        break;
                    default:
                        throw new Refusal(404, "Not found.", null);
                }
            }
        } catch (Refusal r) {
            status = r.status;
            answer = new JSONObject();
            put(answer, "error", r.getMessage());
            if (r.field != null)
                put(answer, "error_field", r.field);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new account: the name is free and well formed, the request signed with H(name + "create"). */
    private JSONObject create(String id, JSONObject b) throws Refusal {
        if (!id.equals(b.optString("u")) || !HashUtil.hash(id + "create").equals(b.optString("h")))
            throw new Refusal(403, "Not authenticated.", null);
        checkNew(id, b);
        GameServer.User u = game.new User(id);
        u.alias = id;
        return open(u, b);
    }

    /** Log in: the token of the account whose password hash matches. */
    private JSONObject token(String id, JSONObject b) throws Refusal {
        GameServer.User u = game.users.get(id);
        if (u == null || !b.optString("p").equals(passwords.get(id)))
            throw new Refusal(403, "Wrong name or password.", "p");
        return credentials(u);
    }

    /** A random id (checked with its token) becomes an account under a new name, with its scores and favourites. */
    private JSONObject migrate(String id, JSONObject b) throws Refusal {
        GameServer.User old = game.users.get(id);
        if (old == null || passwords.containsKey(id) || !b.optString("token").equals(old.auth))
            throw new Refusal(403, "Not authenticated.", null);
        String target = b.optString("target");
        checkNew(target, b);
        GameServer.User u = game.new User(target);
        u.alias = old.alias == null || old.alias.isBlank() ? target : old.alias;
        u.scores.putAll(old.scores);
        u.favs.addAll(old.favs);
        JSONArray favs = b.optJSONArray("favs");
        for (int i = 0; favs != null && i < favs.length(); i++)
            if (game.users.containsKey(favs.optString(i)))
                u.favs.add(favs.optString(i));
        u.favsMod = old.favsMod + 1;
        game.users.remove(id);
        if (old.conn != null)
            old.conn.close();
        return open(u, b);
    }

    /** Name 6-12 of a-z and 0-9 and free, optional e-mail with an @, a password hash. */
    private void checkNew(String name, JSONObject b) throws Refusal {
        if (!name.matches("[a-z0-9]{6,12}"))
            throw new Refusal(400, "The name must have 6 to 12 letters a-z or digits.", "u");
        if (game.users.containsKey(name))
            throw new Refusal(409, "That name is taken.", "u");
        String email = b.optString("e");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+"))
            throw new Refusal(400, "That is not an e-mail address.", "e");
        if (b.optString("p").isEmpty())
            throw new Refusal(400, "A password is needed.", "p");
    }

    private JSONObject open(GameServer.User u, JSONObject b) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte t : token)
            hex.append(String.format("%02x", t));
        u.auth = hex.toString();
        game.users.put(u.id, u);
        passwords.put(u.id, b.optString("p"));
        return credentials(u);
    }

    private static JSONObject credentials(GameServer.User u) {
        JSONObject o = new JSONObject();
        put(o, "publicid", u.id);
        put(o, "token", u.auth);
        return o;
    }

    private static void put(JSONObject o, String key, String value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
