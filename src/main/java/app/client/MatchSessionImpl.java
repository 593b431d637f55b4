/*
 * Holds the state of one match session and forwards events to an optional MatchListener, checking
 * it for null before each call. The start is stored twice, as wall-clock millis and as monotonic
 * nanos, both moved back by the elapsed millis given; the nanos drive getElapsedMillis and
 * getRemainingTimeout. Turn clocks are snapshots stamped by setTimeLimits, and reads can subtract
 * the time since the stamp. Completion and rematch are two flags that may arrive in either order,
 * and the second one raises onRematchReady. A rematch builds a new round-0 session that carries
 * over the counters and times.
 */
package app.client;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class MatchSessionImpl implements MatchSession {
    private final String alternateName;
    private final MatchSession.PlayerProfile localPlayer;
    private int localRoundsWon;
    private int localWins;
    private MatchListener listener;
    /**
     * Starts empty and is only overwritten by closeWith with a non-empty reason; remoteCloseReason
     * works the same way.
     */
    private String localCloseReason = "";
    private final String remoteId;
    private final String room;
    private final boolean mayReject;
    /**
     * Set only by deactivate, and isActive reads it; closeWith changes state to CLOSED but leaves
     * this flag alone.
     */
    private boolean closed;
    private final boolean competitive;
    /**
     * Neither this flag nor rematchRequested is ever reset, so once both are set every later
     * complete or startRematch call reports onRematchReady again.
     */
    private boolean completeRequested;
    /**
     * Milliseconds left as of timerStartMillis; getRemainingTime subtracts the time passed since
     * then.
     */
    private long remainingTime;
    private long remoteRemainingTime;
    private String remoteCloseReason = "";
    private final MatchSession.PlayerProfile remotePlayer;
    private boolean rematchRequested;
    /**
     * Built once, by the first non-silent startRematch; it stays null if only silent calls have
     * been made.
     */
    private MatchSession rematchSession;
    private final boolean timeLimited;
    private final String initialFirstMoverId;
    private final int maxRounds;
    private final MatchSettings config;
    private MatchSession.SessionStatus state;
    private final int round;
    private final String localId;
    private int turnTime;
    private int timeout;
    private final boolean host;
    private String firstMoverId;
    private final String token;
    /**
     * Only passed on to the rematch session.
     */
    private final String matchSetup;
    private final String previousSessionId;
    private final String remoteAlias;
    private String initialMoves;
    private int initialMoveCount;
    /**
     * SystemClock.elapsedRealtime() taken when the clocks were last set, the point both
     * remaining-time getters measure from.
     */
    private long timerStartMillis;
    private String title;
    private final long startMillis;
    /**
     * Monotonic start point, so changes to the wall clock do not shift getElapsedMillis.
     */
    private final long startNanos;
    private int remoteRoundsWon;
    private int remoteWins;

    /**
     * Time since boot, including deep sleep, which keeps elapsed times right across suspend.
     */
    private static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * elapsedMillis is how long the session has already run. Example: 1500 backdates both start
     * values by 1.5 s, so getElapsedMillis returns about 1500 at once. A non-empty
     * previousSessionId marks the session as a rematch.
     */
    public MatchSessionImpl(boolean host, String token, MatchSession.SessionStatus state, String localId, MatchSession.PlayerProfile localPlayer, String remoteId, String alternateName, String remoteAlias, MatchSession.PlayerProfile remotePlayer, String initialFirstMoverId, String matchSetup, String previousSessionId, int elapsedMillis, int round, int maxRounds, MatchSettings config, boolean mayReject, boolean competitive, boolean timeLimited, String room) {
        this.startMillis = System.currentTimeMillis() - elapsedMillis;
        this.startNanos = nowNanos() - TimeUnit.MILLISECONDS.toNanos(elapsedMillis);
        this.localId = localId;
        this.localPlayer = localPlayer;
        this.remoteAlias = remoteAlias;
        this.remotePlayer = remotePlayer;
        this.initialFirstMoverId = initialFirstMoverId;
        // The title starts as the initial first mover's id until setTitle changes it.
        this.title = this.initialFirstMoverId;
        this.firstMoverId = this.initialFirstMoverId;
        this.token = token;
        this.matchSetup = matchSetup;
        this.state = state;
        // 50000 is also the value setTurnTime restores for 0. The timeout of 6000 is in ms,
        // as getRemainingTimeout shows.
        this.turnTime = 50000;
        this.timeout = 6000;
        this.host = host;
        this.previousSessionId = previousSessionId;
        this.round = round;
        this.maxRounds = maxRounds;
        this.config = config;
        this.mayReject = mayReject;
        this.competitive = competitive;
        this.rematchRequested = false;
        this.completeRequested = false;
        this.closed = false;
        this.localWins = 0;
        this.localRoundsWon = 0;
        this.remoteWins = 0;
        this.remoteRoundsWon = 0;
        this.timeLimited = timeLimited;
        this.room = room;
        this.remoteId = remoteId;
        // A null or empty alternate name falls back to the remote id.
        this.alternateName = (alternateName == null || "".equals(alternateName)) ? remoteId : alternateName;
    }

    @Override // app.client.MatchSession
    public int getInitialMoveCount() {
        return this.initialMoveCount;
    }

    @Override // app.client.MatchSession
    public long getStartTime() {
        return this.startMillis;
    }

    @Override // app.client.MatchSession
    public String getRemoteId() {
        return this.remoteId;
    }

    @Override // app.client.MatchSession
    public long getRemainingTime(boolean current) {
        long passed = 0;
        if (current) {
            passed = SystemClock.elapsedRealtime() - this.timerStartMillis;
        }
        return this.remainingTime - passed;
    }

    @Override // app.client.MatchSession
    public String getToken() {
        return this.token;
    }

    @Override // app.client.MatchSession
    public String getRemoteAlias() {
        return this.remoteAlias;
    }

    @Override // app.client.MatchSession
    public boolean isPreviousSessionIdEmpty() {
        return this.previousSessionId == null || "".equals(this.previousSessionId);
    }

    @Override // app.client.MatchSession
    public void setTimeLimits(long mine, long theirs) {
        // Sessions without time limits ignore updates, so their remaining times stay 0.
        if (this.timeLimited) {
            // Restamping resets the point that both remaining-time getters subtract from, so the
            // two new values count down from now.
            this.timerStartMillis = SystemClock.elapsedRealtime();
            this.remainingTime = mine;
            this.remoteRemainingTime = theirs;
        }
    }

    @Override // app.client.MatchSession
    public void onRemoteMove(String from, int count, String column, long elapsed, int mine, int theirs) {
        setTimeLimits(mine, theirs);
        if (this.listener != null) {
            this.listener.onRemoteMove(this, from, count, column, elapsed);
        }
    }

    @Override // app.client.MatchSession
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override // app.client.MatchSession
    public void detachListener() {
        attachListener(null);
    }

    @Override // app.client.MatchSession
    public boolean isHost() {
        return this.host;
    }

    @Override // app.client.MatchSession
    public String getFirstMoverId() {
        return this.firstMoverId;
    }

    @Override // app.client.MatchSession
    public MatchSession.PlayerProfile getLocalPlayer() {
        return this.localPlayer;
    }

    @Override // app.client.MatchSession
    public void onMoveAcknowledged(int count, long elapsed, int mine, int theirs) {
        // Same order as onRemoteMove: clocks first, then the listener.
        setTimeLimits(mine, theirs);
        if (this.listener != null) {
            this.listener.onMoveAcknowledged(this, count, elapsed);
        }
    }

    @Override // app.client.MatchSession
    public String getInitialMoves() {
        return this.initialMoves;
    }

    @Override // app.client.MatchSession
    public int getLocalRoundsWon() {
        return this.localRoundsWon;
    }

    @Override // app.client.MatchSession
    public int getLocalWins() {
        return this.localWins;
    }

    @Override // app.client.MatchSession
    public int getRound() {
        return this.round;
    }

    @Override // app.client.MatchSession
    public String getLocalId() {
        return this.localId;
    }

    @Override // app.client.MatchSession
    public int getTurnTime() {
        return this.turnTime;
    }

    @Override // app.client.MatchSession
    public MatchSettings getSettings() {
        return this.config;
    }

    @Override // app.client.MatchSession
    public String getLocalCloseReason() {
        return this.localCloseReason;
    }

    @Override // app.client.MatchSession
    public MatchSession.SessionStatus getState() {
        return this.state;
    }

    @Override // app.client.MatchSession
    public int getRemoteRoundsWon() {
        return this.remoteRoundsWon;
    }

    @Override // app.client.MatchSession
    public void setTurnTime(int turnTime) {
        this.turnTime = turnTime == 0 ? 50000 : turnTime;
    }

    @Override // app.client.MatchSession
    public boolean mayReject() {
        return this.mayReject;
    }

    @Override // app.client.MatchSession
    public void setFirstMoverId(String id) {
        this.firstMoverId = id;
    }

    @Override // app.client.MatchSession
    public boolean isRematchFirstRound() {
        // True only in round 0 of a session that follows another, a rematch.
        return this.previousSessionId != null && !"".equals(this.previousSessionId) && this.round == 0;
    }

    @Override // app.client.MatchSession
    public void setInitialMoves(String moves, int count) {
        this.initialMoves = moves;
        this.initialMoveCount = count;
    }

    @Override // app.client.MatchSession
    public String getAlternateName() {
        return this.alternateName;
    }

    @Override // app.client.MatchSession
    public int getTimeout() {
        return this.timeout;
    }

    @Override // app.client.MatchSession
    public void onLocalRoundWon() {
        this.localRoundsWon++;
        tallyRound();
    }

    @Override // app.client.MatchSession
    public void onRemoteRoundWon() {
        this.remoteRoundsWon++;
        tallyRound();
    }

    // On the final round, credits a win to the side with the higher count.
    private void tallyRound() {
        // Same test as isFinalRound(), so earlier rounds only count rounds won. A tie credits nobody.
        if (this.round == this.maxRounds - 1) {
            // Example: maxRounds 3 and round 2, with local 2 and remote 1, adds one to localWins;
            // in round 0 only the round counts change.
            if (this.localRoundsWon > this.remoteRoundsWon) {
                this.localWins++;
            } else if (this.remoteRoundsWon > this.localRoundsWon) {
                this.remoteWins++;
            }
        }
    }

    @Override // app.client.MatchSession
    public boolean isActive() {
        return !this.closed;
    }

    @Override // app.client.MatchSession
    public long getRemainingTimeout() {
        return this.timeout - getElapsedMillis();
    }

    @Override // app.client.MatchSession
    public void onStateChanged(String requestId, MatchSession.PlayerState page, MatchSession.QuitReason reason, long info) {
        if (page == MatchSession.PlayerState.QUIT && reason != MatchSession.QuitReason.STARTING_REMATCH) {
            deactivate();
        }
        if (this.listener != null) {
            this.listener.onStateChanged(this, requestId, page, reason, info);
        }
    }

    @Override // app.client.MatchSession
    public String getInitialFirstMoverId() {
        return this.initialFirstMoverId;
    }

    @Override // app.client.MatchSession
    public boolean isCompetitive() {
        return this.competitive;
    }

    @Override // app.client.MatchSession
    public String getPreviousSessionId() {
        return this.previousSessionId;
    }

    @Override // app.client.MatchSession
    public String getRemoteCloseReason() {
        return this.remoteCloseReason;
    }

    @Override // app.client.MatchSession
    public MatchSession.PlayerProfile getRemotePlayer() {
        return this.remotePlayer;
    }

    @Override // app.client.MatchSession
    public long getRemoteRemainingTime(boolean adjusted) {
        long passed = 0;
        if (adjusted) {
            passed = SystemClock.elapsedRealtime() - this.timerStartMillis;
        }
        return this.remoteRemainingTime - passed;
    }

    @Override // app.client.MatchSession
    public void setListener(MatchListener listener) {
        attachListener(listener);
    }

    @Override // app.client.MatchSession
    public int getMaxRounds() {
        return this.maxRounds;
    }

    @Override // app.client.MatchSession
    public int getRemoteWins() {
        return this.remoteWins;
    }

    @Override // app.client.MatchSession
    public void setCounters(int localWins, int remoteWins, int localRoundsWon, int remoteRoundsWon) {
        this.localRoundsWon = localRoundsWon;
        this.localWins = localWins;
        this.remoteWins = remoteWins;
        this.remoteRoundsWon = remoteRoundsWon;
    }

    @Override // app.client.MatchSession
    public void attachListener(MatchListener listener) {
        this.listener = listener;
    }

    @Override // app.client.MatchSession
    public void setTitle(String title) {
        this.title = title;
    }

    @Override // app.client.MatchSession
    public boolean hasTimeLimits() {
        return this.timeLimited;
    }

    @Override // app.client.MatchSession
    public String getRoom() {
        return this.room;
    }

    @Override // app.client.MatchSession
    public void deactivate() {
        this.closed = true;
        if (this.listener != null) {
            this.listener.onDeactivated(this);
        }
    }

    public long getElapsedMillis() {
        // Measured from the backdated monotonic start, so it includes the elapsedMillis given to
        // the constructor.
        return TimeUnit.NANOSECONDS.toMillis(nowNanos() - this.startNanos);
    }

    @Override // app.client.MatchSession
    public boolean isFinalRound() {
        return this.round == this.maxRounds - 1;
    }

    @Override // app.client.MatchSession
    public void complete(boolean silent) {
        if (!this.closed) {
            this.completeRequested = true;
            if (this.rematchRequested) {
                if (!silent && this.listener != null) {
                    this.listener.onRematchReady(this, this.rematchSession);
                }
            } else if (this.listener != null) {
                this.listener.onCompleteRequested(this);
            }
        }
    }

    @Override // app.client.MatchSession
    public void close() {
        // Null reasons keep any reasons stored earlier.
        closeWith(null, null);
    }

    @Override // app.client.MatchSession
    public void closeWith(String localReason, String remoteReason) {
        if (!(localReason == null || "".equals(localReason))) {
            this.localCloseReason = localReason;
        }
        if (!(remoteReason == null || "".equals(remoteReason))) {
            this.remoteCloseReason = remoteReason;
        }
        // The listener then receives getState(), which at this point is always CLOSED.
        this.state = MatchSession.SessionStatus.CLOSED;
        if (this.listener != null) {
            this.listener.onClosed(this, getState());
        }
    }

    @Override // app.client.MatchSession
    public void startRematch(String token, boolean silent) {
        if (!silent && this.rematchSession == null) {
            this.rematchSession = new MatchSessionImpl(this.host, token, MatchSession.SessionStatus.ONGOING, this.localId, this.localPlayer, this.remoteId, this.alternateName, this.remoteAlias, this.remotePlayer, this.initialFirstMoverId, this.matchSetup, this.token, 0, 0, 1, this.config, this.mayReject, this.competitive, this.timeLimited, this.room);
            // Turn time, timeout and counters are copied so settings and running totals continue
            // in the rematch.
            this.rematchSession.setTurnTime(this.turnTime);
            this.rematchSession.setTimeout(this.timeout);
            this.rematchSession.setCounters(this.localWins, this.remoteWins, this.localRoundsWon, this.remoteRoundsWon);
            // Alternates the first mover: the local id switches to the remote id, and anything
            // else switches to the local id.
            this.rematchSession.setFirstMoverId(getFirstMoverId().equals(getLocalId()) ? getRemoteId() : getLocalId());
        }
        // Set even on silent calls, so a later complete() takes the onRematchReady path.
        this.rematchRequested = true;
        if (this.completeRequested) {
            // If complete came first, the session is ready for the rematch. Otherwise the listener
            // hears onRematchStarted, whether or not the call was silent.
            if (!silent && this.listener != null) {
                this.listener.onRematchReady(this, this.rematchSession);
            }
        } else if (this.listener != null) {
            this.listener.onRematchStarted(this);
        }
    }
}
