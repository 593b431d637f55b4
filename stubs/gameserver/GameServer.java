/*
 * STAND-IN GAME SERVER, not the real one (which can't be had): a small server on a loopback port
 * that speaks the online client's line protocol (one JSON object a line, as message.ChatMessage
 * writes it) so that the client can register, log in, search, play, ask for a rematch, keep
 * favourites, see ratings, leaderboards and rankings and use the casual room. All state is in memory.
 * Start it with the command in README.md ("Game server stand-in").
 */
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import util.HashUtil;

/**
 * Accepts loopback connections on a daemon thread and reads each one on its own thread; each
 * non-blank line is parsed as JSON and passed to the synchronized handle, so every shared map is
 * changed under this object's lock, and lines that fail to parse are skipped. A client needs
 * getid, then a bare register for a nonce, then register with that nonce and both hashes; until
 * then only getid, register and ping are answered, and any message whose "v" is below minVersion
 * gets 406 and a close. Games are kept by session id, and a round's end updates scores and may
 * start the next round. When a socket ends, dropped takes the connection out of the search and its
 * room and tells its opponents.
 */
public class GameServer {
    /** The salt of the client's getid hash and the app ids with their secrets, as the app has them. */
    static final String SALT = "SALT_PLACEHOLDER";
    static final Map<String, String> APPS = Map.of("YOUR_APP_ID", "YOUR_APP_SECRET");
    static final String[] MODES = {"", "mugs7x7", "surprise"};

    private final ServerSocket server;
    private final int minVersion;
    private final Thread acceptThread;
    private final Random random = new Random();
    /** Also the account service stand-in's accounts (AccountServer). */
    final Map<String, User> users = new HashMap<>();
    private final Map<String, Game> games = new HashMap<>();
    private final List<Conn> waiting = new ArrayList<>();
    private final Map<String, Set<Conn>> rooms = new HashMap<>();
    /** Published room games by room + "/" + publisher id: rows, cols, turn seconds, auto accept. */
    private final Map<String, int[]> pubs = new LinkedHashMap<>();
    private final Set<Conn> conns = new LinkedHashSet<>();
    /** Ids such as p10000: a code has 6 characters, which both favourites pages take. */
    private int nextId = 10000;

    /**
     * Listens on the loopback port (0 picks a free one). Clients whose protocol version "v" is below
     * minVersion are told that an update is needed (406).
     */
    public GameServer(int port, int minVersion) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.minVersion = minVersion;
        acceptThread = new Thread(this::acceptLoop, "gameserver");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 33579, args.length > 1 ? Integer.parseInt(args[1]) : 14);
        System.out.println("Game server stand-in on 127.0.0.1:" + s.getPort() + " (client: -Dveltetra.server=127.0.0.1:" + s.getPort() + ")");
        s.acceptThread.join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : new ArrayList<>(conns))
            c.close();
    }

    private void acceptLoop() {
        try {
            for (;;) {
                Conn c = new Conn(server.accept());
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c::readLoop, "gameserver-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** A message; params are key, value pairs (strings, numbers, lists, maps). */
    private static JSONObject msg(String cmd, String sid, int status, Object... params) {
        return json("cmd", cmd, "sid", sid, "status", status, "from", "", "to", "", "body", "", "params", json(params));
    }

    private static int month(int delta) {
        return (LocalDate.now().getMonthValue() + 11 + delta) % 12 + 1;
    }

    private synchronized void handle(Conn c, JSONObject m) {
        String cmd = m.optString("cmd");
        String sid = m.optString("sid");
        JSONObject p = m.optJSONObject("params");
        if (p == null)
            p = new JSONObject();
        User u = c.user;
        if (p.optInt("v", 0) < minVersion) {
            c.send(put(msg(cmd, sid, 406), "body", "This version of the app is too old: please update it."));
            c.close();
            return;
        }
        if (u == null && !cmd.equals("getid") && !cmd.equals("register") && !cmd.equals("ping")) {
            c.send(msg(cmd, sid, 401));
            return;
        }
        Game g = games.get(sid);
        int i = g == null || u == null ? -1 : g.index(u);
        if (i < 0)
            g = null;
        switch (cmd) {
            case "getid":
                getId(c, m.optString("from"), p);
                break;
            case "register":
                register(c, users.get(m.optString("from")), p);
                break;
            case "ping":
                c.send(msg(cmd, "", 200));
                break;
            case "matchmaking_start":
                search(c, p);
                break;
            case "matchmaking_end":
                waiting.remove(c);
                c.send(msg(cmd, "", 200));
                break;
            case "ready":
            case "not_ready":
                if (g == null || g.closed) {
                    c.send(closed(cmd, sid, 410));
                    break;
                }
                g.ready[i] = cmd.equals("ready");
                push(g.players[1 - i], presence(g, u, g.ready[i] ? "READY_TO_PLAY" : "NOT_AVAILABLE", "OTHER", g.remain[i]));
                c.send(msg(cmd, sid, 200));
                break;
            case "qmove":
                move(c, g, i, m, p);
                break;
            case "qlastmove":
                if (g == null)
                    c.send(closed(cmd, sid, 404));
                else if (g.closed)
                    c.send(put(closed(cmd, sid, 200), "ss", "closed"));
                else {
                    c.send(msg(cmd, sid, 200, "ss", g.over ? "over" : "open", "count", g.count()));
                    if (g.lastMover == 1 - i)
                        c.send(g.movePush(1 - i));
                }
                break;
            case "qrematch":
                rematch(c, g, i, sid);
                break;
            case "qcancel":
            case "cancel":
                if (g != null && !g.closed) {
                    g.closed = true;
                    User opp = g.players[1 - i];
                    push(opp, presence(g, u, "QUIT", "SESSION_CLOSED", 0));
                    push(opp, msg("qcancel", sid, 0, "reason_title", "Game closed", "reason_phrase", u.name() + " left the game."));
                }
                c.send(msg(cmd, sid, g == null ? 404 : 200));
                break;
            case "favadd":
            case "favdel": {
                String id = m.optString("body");
                boolean done = cmd.equals("favdel") ? u.favs.remove(id) : users.containsKey(id) && !id.equals(u.id);
                if (done && cmd.equals("favadd"))
                    u.favs.add(id);
                if (done)
                    u.favsMod++;
                c.send(put(msg(cmd, "", done ? 200 : 404), "body", id));
                break;
            }
            case "qlist":
                qlist(c);
                break;
            case "rating":
                rating(c, u);
                break;
            case "leaderboard":
                leaderboard(c, u, p.optString("mmode"));
                break;
            case "ranking":
                ranking(c, u, p.optString("ranktype"), p.optString("mmode"));
                break;
            case "rjoin":
            case "rquit":
            case "rpub":
            case "rchrq":
            case "rchok":
                room(c, u, cmd, p.optString("n"), p);
                break;
            default:
                c.send(msg(cmd, sid, 400));
        }
    }

    private void getId(Conn c, String uuid, JSONObject p) {
        if (uuid.isEmpty() || !HashUtil.hash(SALT + uuid).equals(p.optString("hash"))) {
            c.send(msg("getid", "", 403));
            return;
        }
        User u = new User("p" + nextId++);
        u.auth = HashUtil.hash(u.id + uuid);
        u.alias = p.optString("alias");
        users.put(u.id, u);
        c.send(msg("getid", "", 200, "m", u.id));
    }

    /** Bare register: 401 with a nonce. With the nonce: checks both hashes, then logs in (200). */
    private void register(Conn c, User u, JSONObject p) {
        String nonce = p.optString("nonce");
        if (u != null && nonce.isEmpty()) {
            c.nonce = Long.toHexString(random.nextLong());
            c.send(msg("register", "", 401, "nonce", c.nonce));
            return;
        }
        String app = p.optString("app");
        if (u == null || !nonce.equals(c.nonce) || !HashUtil.hash(u.id + u.auth + nonce).equals(p.optString("hash"))
                || !HashUtil.hash(app + APPS.get(app) + nonce).equals(p.optString("appauth"))) {
            c.send(msg("register", "", 403));
            return;
        }
        c.nonce = null;
        if (u.conn != null && u.conn != c) {
            u.conn.send(msg("error", "", 0, "m", "You logged in on another device.", "reason", "closingAnotherDeviceLogin"));
            u.conn.close();
        }
        u.conn = c;
        c.user = u;
        if (!p.optString("alias").isBlank())
            u.alias = p.optString("alias");
        JSONObject ok = msg("register", "", 200);
        String mod = p.optString("favsmod");
        if (!mod.isEmpty() && !mod.equals("" + u.favsMod) && !u.favs.isEmpty())
            ok = msg("register", "", 200, "favs", new ArrayList<>(u.favs), "favsmod", "" + u.favsMod);
        c.send(ok);
    }

    private void search(Conn c, JSONObject p) {
        waiting.remove(c);
        String mode = p.optString("mmode");
        c.search = new String[]{mode, p.optString("mpreject"), p.optString("mprounds"), p.optString("mpturnspeed")};
        // A favourites-only search sends its players' ids as "#a#b".
        c.only = p.optString("mids").isEmpty() ? null : new LinkedHashSet<>(List.of(p.optString("mids").substring(1).split("#")));
        Conn other = null;
        for (Conn w : waiting)
            if (other == null && w.user != c.user && w.search[0].equals(mode) && c.accepts(w) && w.accepts(c))
                other = w;
        if (other == null)
            waiting.add(c);
        int inMode = 0;
        for (Conn w : waiting)
            if (w.search[0].equals(mode))
                inMode++;
        int favsOnline = 0;
        for (String f : c.only != null ? c.only : c.user.favs)
            if (users.containsKey(f) && users.get(f).conn != null)
                favsOnline++;
        c.send(msg("matchmaking_start", "", 200, "stats_mlu", onlineCount(), "stats_mss", waiting.size(), "stats_lsfc", favsOnline, "stats_mmrcnt", inMode, "mmode", mode));
        if (other != null) {
            waiting.remove(other);
            // The one who waited sets the rules ("dc", don't care, takes the default).
            String[] s = other.search;
            boolean big = mode.equals("mugs7x7") || mode.equals("fast7x7");
            int turn = s[3].equals("fast") ? 20 : s[3].equals("slow") ? 60 : 50;
            invite(new Game("s" + nextId++, other.user, c.user, mode, 6 + (big ? 1 : 0), 7, turn, s[2].equals("2") ? 2 : 1, s[1].equals("yes"), ""), "qinvite", "");
        }
    }

    private int onlineCount() {
        int n = 0;
        for (User u : users.values())
            if (u.conn != null)
                n++;
        return n;
    }

    /** qinvite or qnext to both players; the first mover gets role "server". */
    private void invite(Game g, String cmd, String oldSid) {
        for (int i = 0; i < 2; i++) {
            User me = g.players[i], opp = g.players[1 - i];
            JSONObject m = msg(cmd, g.sid, 0, "role", i == g.first ? "server" : "client", "supports", "mresult",
                    "local_rating", me.score("glb:" + g.mode), "local_xp", me.score("glb:xp"), "local_m_rating", me.score("mth" + month(0) + ":" + g.mode),
                    "remote_rating", opp.score("glb:" + g.mode), "remote_xp", opp.score("glb:xp"), "remote_m_rating", opp.score("mth" + month(0) + ":" + g.mode),
                    "month", month(0), "mayreject", g.mayReject ? 1 : 0, "ranked", g.room.isEmpty() ? 1 : 0, "mmode", g.mode, "frr", g.rows, "frc", g.cols,
                    "match_setup", "", "creation_elapsed_time", System.currentTimeMillis() - g.created, "oldsid", oldSid, "round", g.round, "rounds", g.rounds,
                    "rndswl", g.roundsWon[i], "rndswr", g.roundsWon[1 - i], "gmswl", g.gamesWon[i], "gmswr", g.gamesWon[1 - i],
                    "match_turn_time", g.turnSeconds, "match_delay", 6, "remain_own", g.remain[i], "remain_opp", g.remain[1 - i], "n", g.room,
                    "rdisp", opp.name(), "initial_moves", g.moves.toString(), "initial_move_count", g.count());
            put(m, "from", opp.id);
            push(me, put(m, "to", opp.name()));
        }
    }

    private void move(Conn c, Game g, int i, JSONObject m, JSONObject p) {
        String sid = m.optString("sid");
        if (g == null || g.closed) {
            c.send(closed("qmove", sid, g == null ? 404 : 410));
            return;
        }
        int col;
        try {
            col = Integer.parseInt(m.optString("body").trim());
        } catch (NumberFormatException e) {
            col = -1;
        }
        // A move out of turn, with the wrong count or into a full column is refused (409) with the
        // server's count, which the client does not take as an ack.
        if (g.over || g.toMove() != i || p.optInt("count") != g.count() + 1 || col < 0 || col >= g.cols || g.height[col] >= g.rows) {
            c.send(msg("qmove", sid, 409, "count", g.count(), "remain_own", g.remain[i], "remain_opp", g.remain[1 - i]));
            return;
        }
        long now = System.currentTimeMillis();
        g.remain[i] = Math.max(0, g.remain[i] - (int) (now - g.turnStart));
        g.turnStart = now;
        g.lastMoveAt = now;
        g.lastMover = i;
        g.board[g.height[col]++][col] = i + 1;
        g.moves.append(col);
        c.send(msg("qmove", sid, 200, "count", g.count(), "action_elapsed_time", 0, "remain_own", g.remain[i], "remain_opp", g.remain[1 - i]));
        push(g.players[1 - i], g.movePush(i));
        if (g.wins(col))
            finish(g, i);
        else if (g.count() == g.rows * g.cols)
            finish(g, -1);
    }

    /** Ends a round: ratings and xp for ranked games, then the next round (qnext) or the match end. */
    private void finish(Game g, int winner) {
        g.over = true;
        if (winner >= 0) {
            g.roundsWon[winner]++;
            String[] keys = {"glb:" + g.mode, "mth" + month(0) + ":" + g.mode};
            for (String k : g.room.isEmpty() ? keys : new String[0]) {
                g.players[winner].add(k, 16);
                g.players[1 - winner].add(k, -16);
            }
        }
        for (int i = 0; i < 2; i++) {
            g.players[i].add("glb:xp", i == winner ? 10 : 3);
            g.players[i].add("mth" + month(0) + ":xp", i == winner ? 10 : 3);
        }
        if (g.round < g.rounds - 1) {
            invite(g.successor("s" + nextId++, g.round + 1, g.rounds), "qnext", g.sid);
        } else if (g.roundsWon[0] != g.roundsWon[1])
            g.gamesWon[g.roundsWon[0] > g.roundsWon[1] ? 0 : 1]++;
    }

    /**
     * The first ask tells the opponent (qrematch push with the new session id); the second starts it
     * with a qnext to both, as for a next round (the 200 answers and the push offer qnext).
     */
    private void rematch(Conn c, Game g, int i, String sid) {
        if (g == null || g.closed || !g.over || g.round < g.rounds - 1) {
            c.send(closed("qrematch", sid, 410));
            return;
        }
        c.send(msg("qrematch", sid, 200, "supports", "qnext"));
        if (g.rematchBy == -1) {
            g.rematchBy = i;
            g.newSid = "s" + nextId++;
            push(g.players[1 - i], msg("qrematch", sid, 0, "newsid", g.newSid, "supports", "qnext"));
        } else if (g.rematchBy == 1 - i) {
            g.rematchBy = 2;
            Game next = g.successor(g.newSid, 0, 1);
            next.roundsWon = new int[2];
            invite(next, "qnext", sid);
        }
    }

    private void qlist(Conn c) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (String mode : MODES) {
            int playing = 0, searching = 0, rated = 0;
            for (Game g : games.values())
                if (g.mode.equals(mode) && !g.over && !g.closed)
                    playing++;
            for (Conn w : waiting)
                if (w.search[0].equals(mode))
                    searching++;
            for (User u : users.values())
                if (u.scores.containsKey("glb:" + mode))
                    rated++;
            l.add(Map.of("gm", mode, "rc", "" + playing, "uc", "" + searching, "vruc", "" + rated));
        }
        c.send(msg("qlist", "", 200, "l", l));
    }

    private void rating(Conn c, User u) {
        List<Map<String, Object>> ratings = new ArrayList<>();
        String[][] cats = {{"glb", "mth" + month(0), "mth" + month(-1)}, {"glb", "mth", "lstmth"}, {"xp", "xpmth", "xplstmth"}};
        for (String mode : new String[]{"xp", "", "mugs7x7", "surprise"})
            for (int k = 0; k < 3; k++)
                if (u.scores.containsKey(cats[0][k] + ":" + mode))
                    ratings.add(Map.of("m", mode, "c", cats[mode.equals("xp") ? 2 : 1][k], "s", "" + u.scores.get(cats[0][k] + ":" + mode)));
        c.send(msg("rating", "", 200, "ratings", ratings, "month", month(0), "lastmonth", month(-1)));
    }

    private void leaderboard(Conn c, User u, String mode) {
        JSONObject m = msg("leaderboard", "", 200, "mmode", mode, "month", month(0), "lastmonth", month(-1));
        String[] keys = {"glb:" + mode, "mth" + month(0) + ":" + mode, "mth" + month(-1) + ":" + mode};
        String[] own = {"own_global", "own_month", "own_lastmonth"};
        JSONObject params = m.optJSONObject("params");
        for (int k = 0; k < 3; k++) {
            String key = keys[k];
            List<User> ranked = ranked(key);
            List<Map<String, Object>> top = new ArrayList<>();
            for (int pos = 0; pos < ranked.size(); pos++) {
                Map<String, Object> e = Map.of("i", "" + (pos + 1), "id", ranked.get(pos).name(), "v", "" + ranked.get(pos).scores.get(key));
                if (pos < 10)
                    top.add(e);
                if (ranked.get(pos) == u)
                    put(params, own[k], e);
            }
            if (k < 2)
                put(params, k == 0 ? "top_global" : "top_month", top);
        }
        c.send(m);
    }

    private List<User> ranked(String key) {
        List<User> ranked = new ArrayList<>();
        for (User x : users.values())
            if (x.scores.containsKey(key))
                ranked.add(x);
        ranked.sort((a, b) -> b.scores.get(key) - a.scores.get(key));
        return ranked;
    }

    /** The older screens' ranking: the caller's own entry (rank and points empty if unranked) and the top 10. */
    private void ranking(Conn c, User u, String type, String mode) {
        String key = "glb:" + mode;
        List<User> ranked = ranked(key);
        Map<String, Object> you = Map.of("id", u.name(), "i", "", "v", "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int pos = 0; pos < ranked.size(); pos++) {
            Map<String, Object> e = Map.of("i", "" + (pos + 1), "id", ranked.get(pos).name(), "v", "" + ranked.get(pos).scores.get(key));
            if (pos < 10)
                rows.add(e);
            if (ranked.get(pos) == u)
                you = e;
        }
        c.send(msg("ranking", "", 200, "ranktype", type, "mmode", mode, "rankyou", you, "ranklist", rows));
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void room(Conn c, User u, String cmd, String n, JSONObject p) {
        Set<Conn> room = rooms.computeIfAbsent(n, k -> new LinkedHashSet<>());
        String w = p.optString("w");
        switch (cmd) {
            case "rjoin":
                room.add(c);
                c.room = n;
                c.send(msg("rjoin", "", 200, "n", n));
                for (Map.Entry<String, int[]> e : pubs.entrySet())
                    if (e.getKey().startsWith(n + "/"))
                        c.send(pubEvent(c, n, users.get(e.getKey().substring(n.length() + 1)), e.getValue()));
                roomEvent(n, "in", u);
                break;
            case "rquit":
                leaveRoom(c);
                break;
            case "rpub":
                int[] pub = {p.optInt("frr", 6), p.optInt("frc", 7), p.optInt("match_turn_time", 60), p.optString("aa").equals("yes") ? 1 : 0};
                pubs.put(n + "/" + u.id, pub);
                for (Conn x : room)
                    x.send(pubEvent(x, n, u, pub));
                break;
            case "rchrq":
            case "rchok":
                // rchrq: w is the publisher; rchok: the publisher accepts requester w.
                User publisher = cmd.equals("rchrq") ? users.get(w) : u;
                User other = cmd.equals("rchrq") ? u : users.get(w);
                int[] game = publisher == null ? null : pubs.get(n + "/" + publisher.id);
                if (game == null || other == null || other == publisher)
                    c.send(msg(cmd, "", 404, "n", n));
                else if (cmd.equals("rchrq") && game[3] == 0) {
                    c.send(msg(cmd, "", 200, "n", n));
                    push(publisher, roomEventFor(publisher.conn, n, "reqin", u, "alias", u.name()));
                } else {
                    c.send(msg(cmd, "", 200, "n", n));
                    pubs.remove(n + "/" + publisher.id);
                    roomEvent(n, "unpub", publisher);
                    invite(new Game("s" + nextId++, publisher, other, "", game[0], game[1], game[2], 1, false, n), "qinvite", "");
                }
                break;
        }
    }

    private void leaveRoom(Conn c) {
        if (c.room == null)
            return;
        String n = c.room;
        rooms.get(n).remove(c);
        c.room = null;
        if (pubs.remove(n + "/" + c.user.id) != null)
            roomEvent(n, "unpub", c.user);
        roomEvent(n, "out", c.user);
    }

    private JSONObject pubEvent(Conn to, String n, User publisher, int[] pub) {
        return roomEventFor(to, n, "pub", publisher, "rdisp", publisher.name(), "alias", publisher.name(),
                "d", pub[0] + "x" + pub[1] + ", " + pub[2] + " s", "aa", pub[3] == 1 ? "yes" : "no");
    }

    private void roomEvent(String n, String e, User who) {
        for (Conn x : rooms.get(n))
            if (x.user != who || e.equals("pub"))
                x.send(roomEventFor(x, n, e, who));
    }

    /** A room event with the room's stats as the receiver sees them (its favourites in the room). */
    private JSONObject roomEventFor(Conn to, String n, String e, User who, Object... extra) {
        int matches = 0;
        for (Game g : games.values())
            if (g.room.equals(n) && !g.over && !g.closed)
                matches++;
        List<String> publishers = new ArrayList<>(), friends = new ArrayList<>();
        for (String key : pubs.keySet())
            if (key.startsWith(n + "/")) {
                // The receiver's own entry is its alias, which the app compares with its own to write "you".
                User p = users.get(key.substring(n.length() + 1));
                publishers.add(to != null && p == to.user ? p.alias : p.name());
            }
        for (Conn x : rooms.get(n))
            if (to != null && to.user.favs.contains(x.user.id))
                friends.add(x.user.id);
        JSONObject m = msg("revent", "", 0, "n", n, "e", e, "w", who.id, "rm", matches, "pps", publishers.size(), "ppns", publishers, "fvs", friends.size(), "fvns", friends);
        for (int i = 0; i < extra.length; i += 2)
            put(m.optJSONObject("params"), (String) extra[i], extra[i + 1]);
        return m;
    }

    private JSONObject closed(String cmd, String sid, int status) {
        return msg(cmd, sid, status, "reason_title", "Game closed", "reason_phrase", "This game is over or no longer exists.");
    }

    private JSONObject presence(Game g, User who, String state, String reason, long time) {
        return put(msg("presence", g.sid, 0, "state", state, "reason", reason, "time", "" + time), "from", who.id);
    }

    private void push(User u, JSONObject m) {
        if (u != null && u.conn != null)
            u.conn.send(m);
    }

    /** A dropped link: out of the search and the room; the opponents see the player go away. */
    private synchronized void dropped(Conn c) {
        conns.remove(c);
        waiting.remove(c);
        if (c.user == null || c.user.conn != c)
            return;
        leaveRoom(c);
        c.user.conn = null;
        for (Game g : games.values()) {
            int i = g.index(c.user);
            if (i >= 0 && !g.closed && !g.over)
                push(g.players[1 - i], presence(g, c.user, "NOT_AVAILABLE", "OTHER", g.remain[i]));
        }
    }

    class User {
        final String id;
        String auth;
        String alias;
        Conn conn;
        int favsMod;
        final Set<String> favs = new LinkedHashSet<>();
        /** Ratings ("glb:mode", "mthN:mode", mode "xp" for experience). */
        final Map<String, Integer> scores = new HashMap<>();

        User(String id) {
            this.id = id;
        }

        /** The alias, or the code of a player that has none. */
        String name() {
            return alias.isBlank() ? id : alias;
        }

        int score(String key) {
            return scores.getOrDefault(key, key.endsWith(":xp") ? 0 : 1500);
        }

        void add(String key, int delta) {
            scores.put(key, score(key) + delta);
        }
    }

    class Game {
        final String sid;
        final User[] players;
        final String mode, room;
        final int rows, cols, turnSeconds;
        final int rounds;
        int round, first, lastMover = -1, rematchBy = -1;
        final boolean mayReject;
        int[] roundsWon = new int[2], gamesWon = new int[2];
        final int[] remain = new int[2];
        final boolean[] ready = new boolean[2];
        final int[][] board;
        final int[] height;
        final StringBuilder moves = new StringBuilder();
        final long created = System.currentTimeMillis();
        long turnStart = created, lastMoveAt;
        boolean over, closed;
        String newSid;

        Game(String sid, User host, User guest, String mode, int rows, int cols, int turnSeconds, int rounds, boolean mayReject, String room) {
            this.sid = sid;
            players = new User[]{host, guest};
            this.mode = mode;
            this.rows = rows;
            this.cols = cols;
            this.turnSeconds = turnSeconds;
            this.rounds = rounds;
            this.mayReject = mayReject;
            this.room = room;
            board = new int[rows][cols];
            height = new int[cols];
            // Each player's clock: six turns' worth, less the time each of its moves takes.
            remain[0] = remain[1] = turnSeconds * 6000;
            games.put(sid, this);
        }

        /** The next round or the rematch: the other player moves first, the scores carry over. */
        Game successor(String sid, int round, int rounds) {
            Game g = new Game(sid, players[0], players[1], mode, rows, cols, turnSeconds, rounds, mayReject, room);
            g.round = round;
            g.first = 1 - first;
            g.roundsWon = roundsWon.clone();
            g.gamesWon = gamesWon.clone();
            return g;
        }

        int index(User u) {
            return players[0] == u ? 0 : players[1] == u ? 1 : -1;
        }

        int count() {
            return moves.length();
        }

        int toMove() {
            return (first + count()) % 2;
        }

        JSONObject movePush(int mover) {
            JSONObject m = msg("qmove", sid, 0, "count", count(), "action_elapsed_time", System.currentTimeMillis() - lastMoveAt,
                    "remain_own", remain[1 - mover], "remain_opp", remain[mover]);
            put(m, "body", "" + moves.charAt(count() - 1));
            return put(m, "from", players[mover].id);
        }

        /** Four in a row through the top disc of the column. */
        boolean wins(int col) {
            int row = height[col] - 1, who = board[row][col];
            int[][] dirs = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
            for (int[] d : dirs) {
                int n = 1;
                for (int s = -1; s <= 1; s += 2)
                    for (int r = row + s * d[0], k = col + s * d[1]; r >= 0 && r < rows && k >= 0 && k < cols && board[r][k] == who; r += s * d[0], k += s * d[1])
                        n++;
                if (n >= 4)
                    return true;
            }
            return false;
        }
    }

    class Conn {
        final Socket socket;
        final Writer out;
        User user;
        String nonce;
        String room;
        /** While searching: mode, rejection, rounds, turn speed. */
        String[] search;
        /** The ids of a favourites-only search, or null. */
        Set<String> only;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Whether this search may meet the other searcher. */
        boolean accepts(Conn other) {
            return only == null || only.contains(other.user.id);
        }

        synchronized void send(JSONObject m) {
            try {
                out.write(m.toString() + "\r\n");
                out.flush();
            } catch (IOException ignored) {
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.isBlank())
                        continue;
                    try {
                        handle(this, new JSONObject(line));
                    } catch (JSONException bad) {
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
                dropped(this);
            }
        }
    }
}
