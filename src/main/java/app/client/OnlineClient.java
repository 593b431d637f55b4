/*
 * Keeps one process-wide connection to a game server: it registers the device, keeps the link
 * alive, reconnects after drops, and turns server replies into listener and match-session
 * callbacks. Every outgoing request is built as a ChatMessage and goes through send, which stamps
 * a parameter and records activity for the idle ping. Transport status reports go to setState,
 * which notifies ConnectionScheduler first (ping and retry timers on a one-thread executor) and
 * then the listener. Incoming messages enter onMessage, which applies any statistics they carry
 * and dispatches by command to a ResultFilter in the handlers map; the match handlers find
 * sessions in gameCache by session id. Login runs getid on first use only, then a bare register,
 * then a nonce-signed register after a 401, and reaches LOGGED on a 200.
 */
package app.client;

import android.os.Build;
import android.os.SystemClock;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.SessionCache;
import message.ChatMessage;
import util.HashUtil;

public class OnlineClient implements Client, SessionCallbacks {
    /**
     * Taken once per class load from a random UUID (four characters), so each process run sends a
     * new value as tmpdui in both register forms.
     */
    private static final String tmpDeviceId = UUID.randomUUID().toString().substring(0, 4);
    private final String appId;
    private final String appSecret;
    private final Preferences preferences;
    private final Transport transport;
    private final Statistics stats;
    private final Map<String, ResultFilter> handlers;
    private final SessionCache gameCache;
    private final ConnectionScheduler scheduler;
    /**
     * Filled by the first getInstance call and never reset.
     */
    private static Client instance;
    /**
     * uuid, publicId and alias are loaded from preferences by sendRegister; publicId is null until
     * the first sendRegister runs and empty until getid has succeeded.
     */
    private String uuid;
    private String publicId;
    private String alias;
    private boolean customUser;
    private ClientListener listener;
    /**
     * True from connect until disconnect or disconnectWithReason; ConnectionScheduler schedules
     * pings and retries only while it is set.
     */
    private boolean connectRequested;
    private ConnectionState state;
    /**
     * Incremented by addListener and decremented by stop; the transport is torn down only when it
     * falls back to zero.
     */
    private int connectCount;
    /**
     * Read from the supports list of every qrematch reply and passed to session.complete and
     * session.startRematch.
     */
    private boolean nextSupported = false;
    /**
     * Set from the supports list of each new qinvite or qnext session.
     */
    private boolean resultsSupported = false;

    private void sendGetId(String uuid, String alias) {
        String salt = "SALT_PLACEHOLDER";
        // The hash covers the salt followed by the uuid; the uuid also fills both identity
        // arguments of the message, because no publicId exists yet.
        String hash = HashUtil.hash(salt + uuid);
        ChatMessage params = ChatMessage.create("getid", uuid, uuid);
        params.setParam("alias", alias);
        params.setParam("hash", hash);
        params.setParam("app", this.appId);
        params.setParam("lang", preferences.getLanguage());
        send(params);
    }

    /**
     * Checked by onMessage before statistics and handlers, so a 406 on any command ends the
     * session with UPDATE_NEEDED.
     */
    private boolean isUpgradeRequired(ChatMessage resp) {
        return resp.getStatus() == 406;
    }

    @Override
    public void sendMove(MatchSession session, int count, String move, boolean win) {
        String playerId = publicId;
        ChatMessage params = ChatMessage.createForSession("qmove", playerId, playerId, session.getToken());
        params.setBody(move);
        // The move number is sent as decimal text, and win is added only when true, so the server
        // sees "true" or no win parameter at all.
        params.setParam("count", "" + count);
        if (win) {
            params.setParam("win", "" + win);
        }
        send(params);
    }

    @Override
    public Statistics getStatistics() {
        return stats;
    }

    private static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    public static Client getInstance(String appId, String appSecret, Preferences preferences, Transport transport) {
        // Only the first call builds the client; later calls return it and ignore their arguments,
        // so the transport and preferences passed first stay in use.
        if (OnlineClient.instance == null) {
            OnlineClient.instance = new OnlineClient(appId, appSecret, preferences, transport);
        }
        return OnlineClient.instance;
    }

    @Override
    public void requestRematch(MatchSession session) {
        // An inactive session is neither completed nor announced. complete gets the qnext support
        // seen in the last qrematch reply.
        if (session.isActive()) {
            session.complete(nextSupported);
            // The request is sent only once a publicId exists; the local session is completed even
            // when it is not.
            if (publicId != null && !publicId.equals("")) {
                send(ChatMessage.createForSession("qrematch", publicId, session.getRemoteId(), session.getToken()));
            }
        }
    }

    @Override
    public void stop() {
        // Reference-counted against addListener. Only the call that brings the count to zero shuts
        // the executor and calls transport.disconnect. Calls at zero do nothing.
        if (connectCount > 0) {
            connectCount--;
            if (connectCount == 0) {
                scheduler.shutdownExecutor();
                transport.disconnect();
            }
        }
    }

    private void sendRegister(String nonce) {
        // Every call rereads preferences, so the publicid and auth that GetIdHandler stores take
        // effect on the sendRegister(null) it issues right after.
        uuid = preferences.lookup("uuid", "");
        publicId = preferences.lookup("publicid", "");
        // Any non-empty customUser preference counts as a custom user, which later adds favsmod to
        // the signed register.
        customUser = preferences.lookup("customUser", "").length() > 0;
        String authToken = preferences.lookup("auth", "");
        // The uuid is created once from preferences.newUuid() and persisted, so later
        // registrations reuse it.
        if ("".equals(uuid)) {
            uuid = preferences.newUuid();
            preferences.store("uuid", uuid);
        }
        alias = preferences.lookup("online_alias", "");
        // An alias of 60 characters is cut to its first 50 before it is sent.
        if (alias.length() > 50) {
            alias = alias.substring(0, 50);
        }
        // With no stored publicid the device first asks for one; GetIdHandler stores the answer
        // and calls back here with a null nonce.
        if ("".equals(publicId)) {
            sendGetId(uuid, alias);
        } else if (nonce == null) {
            ChatMessage params = ChatMessage.create("register", publicId, publicId);
            params.setParam("uuid", uuid);
            params.setParam("tmpdui", tmpDeviceId);
            params.setParam("app", appId);
            params.setParam("lang", preferences.getLanguage());
            params.setParam("appversion", preferences.getAppVersion());
            params.setParam("aver", "" + Build.VERSION.SDK_INT);
            send(params);
        } else {
            // Both hashes include the nonce: the user hash covers publicId and the stored auth
            // token, the app hash covers appId and appSecret. Neither the token nor the secret is
            // set as a parameter.
            String hash = HashUtil.hash(publicId + authToken + nonce);
            String appAuth = HashUtil.hash(appId + appSecret + nonce);
            ChatMessage params = ChatMessage.create("register", publicId, publicId);
            params.setParam("nonce", nonce);
            params.setParam("hash", hash);
            params.setParam("alias", alias);
            params.setParam("uuid", uuid);
            params.setParam("tmpdui", tmpDeviceId);
            params.setParam("app", appId);
            params.setParam("appauth", appAuth);
            params.setParam("lang", preferences.getLanguage());
            params.setParam("appversion", preferences.getAppVersion());
            params.setParam("aver", "" + Build.VERSION.SDK_INT);
            if (customUser) {
                params.setParam("favsmod", preferences.lookup("favmod", "none"));
            }
            // Reads the key that saveProperties writes for mugs.news, with "0" when nothing has
            // been saved yet.
            String propVer = preferences.lookup("mugs.news.ver", "0");
            params.setParam("propname", "mugs.news");
            params.setParam("propver", propVer);
            params.setParam("stats_riddles", preferences.lookup("riddle_manager_stats", "0"));
            send(params);
        }
    }

    /**
     * The scheduler hears every call, even when the state does not change; the listener hears only
     * real changes, and only after the scheduler has acted.
     */
    private void setState(ConnectionState newState) {
        ConnectionState oldState = state;
        state = newState;
        scheduler.onStateChanged(newState);
        if (state != oldState && listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Writes the state directly instead of calling setState, so neither the scheduler nor
     * onStateChanged on the listener fire; the listener hears only onLoginResult. Clearing
     * connectRequested and shutting the executor stops any pending retry or ping.
     */
    private void disconnectWithReason(LoginResult status, String message) {
        connectRequested = false;
        state = ConnectionState.DISCONNECTED;
        scheduler.shutdownExecutor();
        if (listener != null) {
            listener.onLoginResult(status, message);
        }
    }

    /**
     * Each stat is parsed independently, and an empty or non-numeric value leaves its field
     * untouched. onlineCount and successCount stamp endTime, while favoritesOnline stamps startTime.
     * The listener hears at most once per reply.
     */
    private void applyStats(ChatMessage resp) {
        boolean statsChanged = false;
        String stat = resp.getParam("stats_mlu");
        if (stat.length() > 0) {
            try {
                stats.onlineCount = Integer.parseInt(stat);
                statsChanged = true;
                stats.endTime = System.currentTimeMillis();
            } catch (NumberFormatException ignored) {
            }
        }
        stat = resp.getParam("stats_mss");
        if (stat.length() > 0) {
            try {
                stats.successCount = Integer.parseInt(stat);
                statsChanged = true;
                stats.endTime = System.currentTimeMillis();
            } catch (NumberFormatException ignored) {
            }
        }
        stat = resp.getParam("stats_lsfc");
        if (stat.length() > 0) {
            try {
                stats.favoritesOnline = Integer.parseInt(stat);
                statsChanged = true;
                stats.startTime = System.currentTimeMillis();
            } catch (NumberFormatException ignored) {
            }
        }
        stat = resp.getParam("stats_mmrcnt");
        if (stat.length() > 0) {
            try {
                // The mmode parameter is the entry key, and it is used even when empty; a
                // non-numeric count skips the entry.
                String mode = resp.getParam("mmode");
                int value = Integer.parseInt(stat);
                stats.putEntryValue(mode, value);
                statsChanged = true;
            } catch (NumberFormatException ignored) {
            }
        }
        // A reply with no stats parameters, or only unparsable ones, sends no callback.
        if (statsChanged && listener != null) {
            listener.onStatistics(stats);
        }
    }

    private void saveProperties(ChatMessage resp) {
        String propName = resp.getParam("propname");
        String propVer = resp.getParam("propver");
        String short_ = resp.getParam("propshort");
        String text = resp.getParam("proptext");
        // All four parameters are required. With propname mugs.news the keys become mugs.news.ver,
        // mugs.news.short and mugs.news.text, and the .ver value is what the next signed register
        // reports as propver.
        if (!"".equals(propName) && !"".equals(propVer) && !"".equals(short_) && !"".equals(text)) {
            Map<String, String> props = new HashMap<>();
            props.put(propName + ".ver", propVer);
            props.put(propName + ".short", short_);
            props.put(propName + ".text", text);
            preferences.setValues(props);
        }
    }

    @Override
    public void requestQuickMatchModes() {
        // publicId is sent as it stands, with no check, so a call before sendRegister has run
        // passes null.
        String q = publicId;
        send(ChatMessage.create("qlist", q, q));
    }

    @Override
    public void setMatchmaking(boolean mmMode, MatchmakingRules rules, Collection<String> friends) {
        // Nothing is sent, for start or end, until a publicId exists.
        if (publicId != null && !publicId.equals("")) {
            if (mmMode) {
                ChatMessage params = ChatMessage.create("matchmaking_start", publicId, publicId);
                // A missing mode is sent as an empty mmode; the reject, rounds and turn-speed
                // rules are sent only when non-empty.
                params.setParam("mmode", rules.mode == null ? "" : rules.mode);
                if (rules.rejection != null && !rules.rejection.equals("")) {
                    params.setParam("mpreject", rules.rejection);
                }
                if (rules.rounds != null && !rules.rounds.equals("")) {
                    params.setParam("mprounds", rules.rounds);
                }
                if (rules.turnTime != null && !rules.turnTime.equals("")) {
                    params.setParam("mpturnspeed", rules.turnTime);
                }
                // Friend ids are each prefixed with '#', so ["a", "b"] becomes "#a#b"; a null or
                // empty collection sends no mids.
                if (friends != null && friends.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String id : friends) {
                        sb.append("#");
                        sb.append(id);
                    }
                    params.setParam("mids", sb.toString());
                }
                send(params);
            } else {
                String q = publicId;
                send(ChatMessage.create("matchmaking_end", q, q));
            }
        }
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public void joinRoom(String room, Collection<String> userIds) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("rjoin", q, q);
        params.setParam("n", room);
        // The user ids go as a list parameter, without the '#' joining that setMatchmaking uses.
        params.setParamList("fvns", userIds);
        send(params);
    }

    @Override
    public void setMatchmaking(boolean mmMode, MatchmakingRules rules) {
        setMatchmaking(mmMode, rules, null);
    }

    @Override
    public void connect() {
        // Marks a connection as wanted. When neither CONNECTED nor LOGGED, a fresh executor is
        // created before transport.connect so that retry scheduling has somewhere to run.
        connectRequested = true;
        // CONNECTING also counts as not connected here, so a call during a connect attempt
        // replaces the executor and calls transport.connect again. When already connected or
        // logged in, the current state is only reported to the listener again.
        if (state != ConnectionState.CONNECTED && state != ConnectionState.LOGGED) {
            scheduler.resetExecutor();
            transport.connect();
        } else if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void addFavorite(String user) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("favadd", q, q);
        params.setBody(user);
        send(params);
    }

    @Override
    public void addSession(MatchSession session) {
        // Stores the session so that replies carrying its session id reach it through the
        // handlers.
        gameCache.put(session);
    }

    @Override
    public String getUsername() {
        return alias;
    }

    @Override
    public void send(ChatMessage msg) {
        // Every outgoing message, pings included, gets the v parameter. markActivity runs after
        // the transport call, so the idle check counts from the last send.
        msg.setParam("v", "14");
        transport.send(msg);
        scheduler.markActivity();
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public void requestRatings() {
        String q = publicId;
        send(ChatMessage.create("rating", q, q));
    }

    @Override
    public void onStatusChanged(Transport.Status status) {
        // Each status goes through setState, so DISCONNECTED also reaches the scheduler, which may
        // schedule a reconnect.
        switch (status) {
            case CONNECTING:
                setState(ConnectionState.CONNECTING);
                break;
            case CONNECTED:
                // Every new connection starts with a bare register. A repeated report of the same
                // connection (reset while it opens) starts none: a second nonce would refuse the first.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.LOGGED) {
                    break;
                }
                setState(ConnectionState.CONNECTED);
                // When no publicid is stored, sendRegister sends getid instead of register, so a
                // first connection starts with getid.
                sendRegister(null);
                break;
            case DISCONNECTED:
                setState(ConnectionState.DISCONNECTED);
                break;
        }
    }

    @Override
    public void leaveRoom(String room) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("rquit", q, q);
        params.setParam("n", room);
        send(params);
    }

    @Override
    public MatchSession getSession(String id) {
        return gameCache.get(id);
    }

    @Override
    public void sendRoomRequest(String room, String publisher) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("rchrq", q, q);
        params.setParam("n", room);
        params.setParam("w", publisher);
        send(params);
    }

    @Override
    public void onMessage(ChatMessage resp) {
        if (isUpgradeRequired(resp)) {
            disconnectWithReason(LoginResult.UPDATE_NEEDED, resp.getBody());
        } else {
            // Statistics are applied for every reply that is not a 406, whatever its command, and
            // before its handler runs.
            applyStats(resp);
            // A command with no entry in the map is dropped after its statistics are applied.
            ResultFilter container = handlers.get(resp.getCommand());
            if (container != null) {
                container.matches(resp);
            }
        }
    }

    @Override
    public void disconnect() {
        connectRequested = false;
        // Written at once, not when the transport's report arrives: a connect() in the same turn (a
        // rotation's onPause, then onResume) must connect again, not re-report the dropped link.
        state = ConnectionState.DISCONNECTED;
        scheduler.shutdownExecutor();
        transport.disconnect();
    }

    @Override
    public void requestLeaderboard(String mode) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("leaderboard", q, q);
        params.setParam("mmode", mode);
        send(params);
    }

    @Override
    public void requestRanking(String type, String mode) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("ranking", q, q);
        params.setParam("ranktype", type);
        params.setParam("mmode", mode);
        send(params);
    }

    @Override
    public void requestLastMove(MatchSession session) {
        if (session != null && publicId != null && !publicId.equals("")) {
            send(ChatMessage.createForSession("qlastmove", publicId, session.getRemoteId(), session.getToken()));
        }
    }

    @Override
    public void reportBadState(MatchSession session) {
        if (session != null && publicId != null && !publicId.equals("")) {
            send(ChatMessage.createForSession("qbadstate", publicId, session.getRemoteId(), session.getToken()));
        }
    }

    @Override
    public void sendReady(MatchSession session, boolean ready) {
        if (session != null && publicId != null && !publicId.equals("")) {
            if (ready) {
                send(ChatMessage.createForSession("ready", publicId, session.getRemoteId(), session.getToken()));
            } else {
                send(ChatMessage.createForSession("not_ready", publicId, session.getRemoteId(), session.getToken()));
            }
        }
    }

    @Override
    public boolean isConnected() {
        // True only after a successful register. hasPublicId only checks for a stored publicid and
        // says nothing about the connection.
        return state == ConnectionState.LOGGED;
    }

    @Override
    public void leaveSession(MatchSession session, boolean success) {
        // The host cancels with qcancel and the other side with cancel.
        String cmd = session.isHost() ? "qcancel" : "cancel";
        // The session leaves the cache first, so later replies for this token find no session. It
        // is closed even when no message can be sent.
        gameCache.remove(session.getToken());
        if (publicId != null && !publicId.equals("")) {
            send(ChatMessage.createForSession(cmd, publicId, session.getRemoteId(), session.getToken()));
        }
        session.close();
    }

    @Override
    public void removeFavorite(String user) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("favdel", q, q);
        params.setBody(user);
        send(params);
    }

    @Override
    public boolean hasPublicId() {
        // Reads the stored preference, not the publicId field, so it can be true before any
        // connection is made.
        return !"".equals(preferences.lookup("publicid", ""));
    }

    @Override
    public void addListener(ClientListener connectionListener) {
        // Each call adds one to the count that stop decrements and replaces the single listener,
        // so only the latest listener gets callbacks.
        ++connectCount;
        listener = connectionListener;
    }

    @Override
    public void acceptRoomRequest(String room, String requester) {
        String q = publicId;
        ChatMessage params = ChatMessage.create("rchok", q, q);
        params.setParam("n", room);
        params.setParam("w", requester);
        send(params);
    }

    /**
     * The transport gets this instance before the scheduler, handlers and state are assigned, so
     * any callback during setCallbacks sees them unset.
     */
    private OnlineClient(String appId, String appSecret, Preferences preferences, Transport transport) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.preferences = preferences;
        this.transport = transport;
        // Registering as callbacks before the other fields are set lets the transport reach this
        // instance right away.
        this.transport.setCallbacks(this);
        this.connectRequested = false;
        this.state = ConnectionState.DISCONNECTED;
        this.connectCount = 0;
        this.stats = new Statistics();
        this.gameCache = new SessionCache();
        this.scheduler = new ConnectionScheduler();
        // Keyed by message command; onMessage looks up exactly one handler per reply.
        this.handlers = new HashMap<>();
        this.handlers.put("getid", new GetIdHandler());
        this.handlers.put("register", new RegisterHandler());
        this.handlers.put("error", new ErrorHandler());
        // qinvite and qnext share one handler class, which tells the two apart by command.
        this.handlers.put("qinvite", new InviteHandler());
        this.handlers.put("qnext", new InviteHandler());
        this.handlers.put("qcancel", new CancelHandler());
        this.handlers.put("qrematch", new RematchHandler());
        this.handlers.put("qlastmove", new LastMoveHandler());
        this.handlers.put("qlist", new QueueListHandler());
        this.handlers.put("ready", new ReadyHandler());
        this.handlers.put("ranking", new RankingHandler());
        this.handlers.put("qmove", new MoveHandler());
        this.handlers.put("presence", new PresenceHandler());
        this.handlers.put("rating", new RatingHandler());
        this.handlers.put("leaderboard", new LeaderboardHandler());
        this.handlers.put("rjoin", new RoomJoinHandler());
        this.handlers.put("revent", new RoomEventHandler());
        this.handlers.put("favadd", new FavAddHandler());
        this.handlers.put("favdel", new FavDelHandler());
    }

    /**
     * Owns the ping and retry timers. Its executor exists only between resetExecutor and
     * shutdownExecutor, and every scheduled task runs on that one thread.
     */
    class ConnectionScheduler {
        private ScheduledExecutorService executor;
        private ScheduledFuture pingFuture;
        private ScheduledFuture retryFuture;
        /**
         * Time of the last send on the elapsedRealtime clock, in nanoseconds, so wall-clock
         * changes do not affect it.
         */
        private long lastActivity;
        /**
         * Counts disconnects since the last LOGGED or resetExecutor and sets the next retry delay.
         */
        private int retryCount;

        private void pingIfIdle() {
            // No ping is sent before a publicId exists.
            if (publicId != null && !publicId.equals("")) {
                long diff = nowNanos() - lastActivity;
                // toSeconds truncates, so at least 8 whole seconds must pass: 7.9 s gives 7 and
                // sends nothing, 8.2 s gives 8 and sends a ping.
                if (TimeUnit.NANOSECONDS.toSeconds(diff) > 7) {
                    send(ChatMessage.create("ping", publicId, publicId));
                }
            }
        }

        private void resetExecutor() {
            if (executor != null) {
                // shutdownNow cancels the old executor's pending pings and retries, so tasks from
                // an earlier connect cannot fire on the new one.
                executor.shutdownNow();
            }
            executor = Executors.newScheduledThreadPool(1);
            // A new connect gets the full retry budget again.
            retryCount = 0;
        }

        private void shutdownExecutor() {
            if (executor != null) {
                // Setting executor to null makes onStateChanged ignore later states until
                // resetExecutor runs.
                executor.shutdownNow();
                executor = null;
            }
        }

        public void markActivity() {
            // Called by send, so any outgoing message postpones the next ping.
            lastActivity = nowNanos();
        }

        /**
         * Acts only between connect() and shutdown, while an executor exists, and only while a
         * connection is wanted.
         */
        public void onStateChanged(ConnectionState newState) {
            if (executor != null) {
                if (connectRequested) {
                    if (newState == ConnectionState.DISCONNECTED && pingFuture != null) {
                        // The ping stops when the link drops, and only LOGGED starts it again.
                        pingFuture.cancel(false);
                    }
                    if (newState == ConnectionState.LOGGED) {
                        // A successful login restores the retry budget.
                        retryCount = 0;
                        if (pingFuture != null) {
                            pingFuture.cancel(false);
                        }
                        // Any earlier ping task is cancelled first, so only one runs. The first
                        // check comes 20 seconds after LOGGED, then 20 seconds after each check
                        // ends.
                        pingFuture = executor.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                pingIfIdle();
                            }
                        }, 20, 20, TimeUnit.SECONDS);
                    }
                    if (newState == ConnectionState.DISCONNECTED) {
                        // Reconnect with a growing delay and give up after two retries.
                        int delay = retryCount == 0 ? 1 : (retryCount + 1) * 2;
                        retryCount += 1;
                        if (retryCount <= 2) {
                            // A newer retry replaces any pending one, so at most one reconnect is
                            // queued.
                            if (retryFuture != null) {
                                retryFuture.cancel(false);
                            }
                            retryFuture = executor.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    transport.connect();
                                }
                            }, delay, TimeUnit.SECONDS);
                        } else {
                            disconnectWithReason(LoginResult.RETRY_LIMIT_REACHED, null);
                        }
                    }
                    // Once the transport is connecting or connected, a queued reconnect is no
                    // longer needed and is cancelled.
                    if (newState == ConnectionState.CONNECTING || newState == ConnectionState.CONNECTED) {
                        if (retryFuture != null) {
                            retryFuture.cancel(false);
                        }
                    }
                }
            }
        }
    }

    class InviteHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qinvite".equals(resp.getCommand()) && !"qnext".equals(resp.getCommand())) {
                return false;
            }
            String sessionId = resp.getSessionId();
            MatchSession cached = gameCache.get(sessionId);
            // A repeated invite for a session already in the cache is accepted without a second
            // callback.
            if (cached != null) {
                return true;
            }
            // role "server" means the local player hosts the match.
            boolean isHost = resp.getParam("role").equals("server");
            resultsSupported = resp.getParam("supports").contains("mresult");
            // Both profiles share the month value, which is -1 when absent.
            MatchSession.PlayerProfile oppRating = new MatchSession.PlayerProfile(resp.getParam("remote_rating"), resp.getParam("remote_xp"), resp.getInt("month", -1), resp.getParam("remote_m_rating"));
            MatchSession.PlayerProfile userRating = new MatchSession.PlayerProfile(resp.getParam("local_rating"), resp.getParam("local_xp"), resp.getInt("month", -1), resp.getParam("local_m_rating"));
            String remoteId = resp.getFrom();
            String remoteAlias = resp.getTo();
            // As host the local player moves first; otherwise the sender does.
            String firstMoverId = isHost ? publicId : remoteId;
            MatchSettings matchSettings = MatchSettings.fromParams(resp);
            String matchSetup = resp.getParam("match_setup");
            int timeElapsed = resp.getInt("creation_elapsed_time", 0);
            String previousSessionId = resp.getParam("oldsid");
            int roundIndex = resp.getInt("round", 0);
            int roundsCount = resp.getInt("rounds", 1);
            boolean rejectable = resp.getInt("mayreject", 0) == 1;
            boolean ranked = resp.getInt("ranked", 0) == 1;
            int userRoundsWon = resp.getInt("rndswl", 0);
            int userGamesWon = resp.getInt("gmswl", 0);
            int oppRoundsWon = resp.getInt("rndswr", 0);
            int oppGamesWon = resp.getInt("gmswr", 0);
            // Turn and move times arrive in seconds and are kept in milliseconds: with no
            // parameters the defaults give 50 * 1000 = 50000 ms and 6 * 1000 = 6000 ms.
            int turnTime = resp.getInt("match_turn_time", 50) * 1000;
            int moveTime = resp.getInt("match_delay", 6) * 1000;
            // Time limits count as present only when remain_own is non-empty; missing limits
            // default to 0.
            boolean hasLimits = !"".equals(resp.getParam("remain_own"));
            int userTimeLimit = resp.getInt("remain_own", 0);
            int oppTimeLimit = resp.getInt("remain_opp", 0);
            String room = resp.getParam("n");
            String remoteName = resp.getParam("rdisp");
            MatchSession session = new MatchSessionImpl(true, sessionId, MatchSession.SessionStatus.ONGOING, publicId, userRating, remoteId, remoteName, remoteAlias, oppRating, firstMoverId, matchSetup, previousSessionId, timeElapsed, roundIndex, roundsCount, matchSettings, rejectable, ranked, hasLimits, room);
            session.setTitle(firstMoverId);
            session.setTurnTime(turnTime);
            session.setTimeout(moveTime);
            session.setCounters(userGamesWon, oppGamesWon, userRoundsWon, oppRoundsWon);
            session.setInitialMoves(resp.getParam("initial_moves"), resp.getInt("initial_move_count", 0));
            session.setTimeLimits(userTimeLimit, oppTimeLimit);
            // The session is cached before the listener hears of it, so replies that arrive during
            // the callback can find it.
            gameCache.put(session);
            if ("qinvite".equals(resp.getCommand())) {
                listener.onInvite(session);
            } else if ("qnext".equals(resp.getCommand())) {
                listener.onNextSession(session);
            }
            return true;
        }
    }

    class CancelHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qcancel".equals(resp.getCommand())) {
                return false;
            }
            // A positive status answers our own cancel and changes nothing; a status of zero or
            // less is the opponent's cancel and closes the session with the given reason.
            if (resp.getStatus() > 0) {
                return true;
            }
            MatchSession session = gameCache.get(resp.getSessionId());
            if (session != null) {
                session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
            }
            return true;
        }
    }

    class RematchHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qrematch".equals(resp.getCommand())) {
                return false;
            }
            // Updated from every qrematch reply, whatever its status. requestRematch later passes it
            // to session.complete.
            nextSupported = resp.getParam("supports").contains("qnext");
            // A 200 changes nothing; any other positive status deactivates the session before
            // closing it with the reason.
            if (resp.getStatus() > 0) {
                MatchSession session = gameCache.get(resp.getSessionId());
                if (resp.getStatus() != 200) {
                    if (session != null) {
                        session.deactivate();
                        session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
                    }
                }
                return true;
            } else {
                // A status of zero or less means the rematch started; newsid becomes the new
                // session id.
                MatchSession session = gameCache.get(resp.getSessionId());
                if (session != null) {
                    session.startRematch(resp.getParam("newsid"), nextSupported);
                }
                return true;
            }
        }
    }

    class MoveHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qmove".equals(resp.getCommand())) {
                return false;
            }
            // 404 or 410 closes the session. Another positive status acknowledges our move, and a
            // status of zero or less carries the opponent's move, its column in the body. A missing
            // elapsed time is passed as -1.
            if (resp.getStatus() == 404 || resp.getStatus() == 410) {
                MatchSession session = gameCache.get(resp.getSessionId());
                if (session != null) {
                    session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
                }
                return true;
            } else {
                // Both remaining time limits default to 0 when absent, for acknowledgements and
                // remote moves alike.
                int time = resp.getInt("remain_own", 0);
                int oppLimit = resp.getInt("remain_opp", 0);
                if (resp.getStatus() > 0) {
                    int elapsed = resp.getInt("action_elapsed_time", -1);
                    MatchSession session = gameCache.get(resp.getSessionId());
                    int turn = resp.getInt("count", 0);
                    if (session != null) {
                        session.onMoveAcknowledged(turn, elapsed, time, oppLimit);
                    }
                    return true;
                } else {
                    int elapsed = resp.getInt("action_elapsed_time", -1);
                    MatchSession session = gameCache.get(resp.getSessionId());
                    String from = resp.getFrom();
                    int turn = resp.getInt("count", 0);
                    String column = resp.getBody();
                    if (session != null) {
                        session.onRemoteMove(from, turn, column, elapsed, time, oppLimit);
                    }
                    return true;
                }
            }
        }
    }

    class PresenceHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"presence".equals(resp.getCommand())) {
                return false;
            }
            try {
                MatchSession session = gameCache.get(resp.getSessionId());
                String user = resp.getFrom();
                // valueOf throws IllegalArgumentException on an unknown or empty name, and a bad
                // time throws NumberFormatException, which is a subclass; in each case the whole
                // update is dropped and the reply still counts as handled.
                MatchSession.PlayerState state = MatchSession.PlayerState.valueOf(resp.getParam("state"));
                MatchSession.QuitReason reason = MatchSession.QuitReason.valueOf(resp.getParam("reason"));
                long timeLimit = Long.parseLong(resp.getParam("time"));
                if (session != null) {
                    session.onStateChanged(user, state, reason, timeLimit);
                }
            } catch (IllegalArgumentException ignored) {
            }
            return true;
        }
    }

    class ReadyHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"ready".equals(resp.getCommand())) {
                return false;
            }
            // Only 404 and 410 change anything, closing the session; every other ready reply is
            // ignored.
            if (resp.getStatus() == 404 || resp.getStatus() == 410) {
                MatchSession session = gameCache.get(resp.getSessionId());
                if (session != null) {
                    session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
                }
            }
            return true;
        }
    }

    class QueueListHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qlist".equals(resp.getCommand())) {
                return false;
            }
            // Any status other than 200 drops the whole session through disconnectWithReason with
            // the reply body as message, as the ranking, leaderboard and rating handlers also do.
            if (resp.getStatus() == 200) {
                if (listener != null) {
                    listener.onGameRatings(GameRating.fromResponse(resp));
                }
            } else {
                disconnectWithReason(LoginResult.DISCONNECTED, resp.getBody());
            }
            return true;
        }
    }

    class RegisterHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"register".equals(resp.getCommand())) {
                return false;
            }
            // Properties are saved before the status is checked, so they are kept even from a
            // failed register.
            saveProperties(resp);
            switch (resp.getStatus()) {
                case 200:
                    Collection<String> favourites = resp.getList("favs");
                    String favMod = resp.getParam("favsmod");
                    // Favorites are reported only when both favsmod and the list are non-empty.
                    if (listener != null && favMod.length() > 0 && favourites.size() > 0) {
                        listener.onFavorites(favourites, favMod);
                    }
                    // LOGGED makes the scheduler reset the retry count and start the ping.
                    setState(ConnectionState.LOGGED);
                    break;
                case 237:
                    // A 237 without the deleted parameter does nothing, and the state stays
                    // CONNECTED.
                    if (!resp.getParam("deleted").isEmpty()) {
                        disconnectWithReason(LoginResult.ACCOUNT_DELETED, null);
                    }
                    break;
                case 403:
                    disconnectWithReason(LoginResult.FORBIDDEN, null);
                    break;
                case 401:
                    // A 401 with a nonce sends the signed register; without one, registration has
                    // failed.
                    String nonce = resp.getParam("nonce");
                    if (nonce.equals("")) {
                        disconnectWithReason(LoginResult.REGISTRATION_FAILED, null);
                    } else {
                        sendRegister(nonce);
                    }
                    break;
                // Any status not listed, including other 2xx codes, fails the registration.
                default:
                    disconnectWithReason(LoginResult.REGISTRATION_FAILED, null);
            }
            return true;
        }
    }

    class RankingHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"ranking".equals(resp.getCommand())) {
                return false;
            }
            if (resp.getStatus() == 200) {
                List<Map<String, String>> ranks = resp.getMapList("ranklist");
                Map<String, String> you = resp.getMap("rankyou");
                String type = resp.getParam("ranktype");
                if (listener != null) {
                    listener.onRanking(type, resp.getParam("mmode"), you, ranks);
                }
            } else {
                disconnectWithReason(LoginResult.DISCONNECTED, resp.getBody());
            }
            return true;
        }
    }

    class ErrorHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"error".equals(resp.getCommand())) {
                return false;
            }
            String message = resp.getParam("m");
            String reason = resp.getParam("reason");
            LoginResult code = LoginResult.DISCONNECTED;
            // Only this reason maps to CONNECTED_ELSEWHERE; every other error reports
            // DISCONNECTED.
            if ("closingAnotherDeviceLogin".equals(reason)) {
                code = LoginResult.CONNECTED_ELSEWHERE;
            }
            // An empty m is passed as null, so the listener gets no message text.
            disconnectWithReason(code, "".equals(message) ? null : message);
            return true;
        }
    }

    class FavDelHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"favdel".equals(resp.getCommand())) {
                return false;
            }
            String user = resp.getBody();
            if (listener != null) {
                // The body names the user, and success means a status of exactly 200.
                listener.onFavoriteRemoved(user, resp.getStatus() == 200);
            }
            return true;
        }
    }

    class FavAddHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"favadd".equals(resp.getCommand())) {
                return false;
            }
            String message = resp.getBody();
            if (listener != null) {
                // The whole reply is passed along with the body and the 200 check.
                listener.onFavoriteAdded(message, resp.getStatus() == 200, resp);
            }
            return true;
        }
    }

    class RoomEventHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"revent".equals(resp.getCommand())) {
                return false;
            }
            String room = resp.getParam("n");
            if (listener != null) {
                // The room comes from n; the full reply is handed on without checking its status.
                listener.onRoomEvent(room, resp);
            }
            return true;
        }
    }

    class RoomJoinHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"rjoin".equals(resp.getCommand())) {
                return false;
            }
            String room = resp.getParam("n");
            if (listener != null) {
                // Success is a status of exactly 200.
                listener.onRoomJoined(room, resp.getStatus() == 200);
            }
            return true;
        }
    }

    class LeaderboardHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"leaderboard".equals(resp.getCommand())) {
                return false;
            }
            if (resp.getStatus() == 200) {
                if (listener != null) {
                    // Built from the whole reply only when its status is 200.
                    listener.onLeaderboard(new UserProfile(resp));
                }
            } else {
                disconnectWithReason(LoginResult.DISCONNECTED, resp.getBody());
            }
            return true;
        }
    }

    class RatingHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"rating".equals(resp.getCommand())) {
                return false;
            }
            if (resp.getStatus() == 200) {
                // Both month values default to -1 when absent.
                int resMonth = resp.getInt("month", -1);
                int resMonthPrev = resp.getInt("lastmonth", -1);
                if (listener != null) {
                    listener.onRatings(Rating.fromResponse(resp), resMonth, resMonthPrev);
                }
            } else {
                disconnectWithReason(LoginResult.DISCONNECTED, resp.getBody());
            }
            return true;
        }
    }

    class LastMoveHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"qlastmove".equals(resp.getCommand())) {
                return false;
            }
            // Replies with a status of zero or less are ignored.
            if (resp.getStatus() > 0) {
                MatchSession session = gameCache.get(resp.getSessionId());
                if (session != null && (resp.getStatus() == 404 || resp.getStatus() == 410)) {
                    session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
                }
                // A 200 closes the session only when ss reports closed.
                if (session != null && resp.getStatus() == 200 && "closed".equals(resp.getParam("ss"))) {
                    session.closeWith(resp.getParam("reason_title"), resp.getParam("reason_phrase"));
                }
            }
            return true;
        }
    }

    class GetIdHandler implements ResultFilter {
        @Override
        public boolean matches(ChatMessage resp) {
            if (!"getid".equals(resp.getCommand())) {
                return false;
            }
            String token = resp.getParam("m");
            // Both a non-200 status and an empty id count as failure.
            if (token.equals("") || resp.getStatus() != 200) {
                // A body longer than 30 characters is passed as the message: a 12-character body
                // gives null, a 40-character one is shown in full.
                if (resp.getBody().length() > 30) {
                    disconnectWithReason(LoginResult.REGISTRATION_FAILED, resp.getBody());
                } else {
                    disconnectWithReason(LoginResult.REGISTRATION_FAILED, null);
                }
            } else {
                Map<String, String> changes = new HashMap<>();
                changes.put("publicid", token);
                // The stored auth is a hash of the new id followed by the uuid, and the signed
                // register later hashes it with the nonce.
                changes.put("auth", HashUtil.hash(token + uuid));
                preferences.setValues(changes);
                // With the id now stored, the register flow starts again from its bare form.
                sendRegister(null);
            }
            return true;
        }
    }
}
