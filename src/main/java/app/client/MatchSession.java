/*
 * Contract for one match between a local and a remote player. It covers identity and profile
 * getters, round and win counters, turn clocks and timeouts, and rematch and close handling. The
 * on... methods feed outside events into the session, which updates its own state and passes them
 * on to the attached MatchListener. The nested enums give the other player's state, why they quit,
 * and the session's lifecycle status.
 */
package app.client;

public interface MatchSession {
    void deactivate();

    boolean isFinalRound();

    void complete(boolean silent);

    int getInitialMoveCount();

    long getStartTime();

    void startRematch(String token, boolean silent);

    String getRemoteId();

    /**
     * In MatchSessionImpl, current true subtracts the time since the clocks were last set, and
     * false returns the stored value unchanged.
     */
    long getRemainingTime(boolean current);

    void onRemoteRoundWon();

    String getToken();

    String getRemoteAlias();

    boolean isPreviousSessionIdEmpty();

    void setTimeLimits(long mine, long theirs);

    /**
     * In MatchSessionImpl, mine and theirs become the new clock values in milliseconds before the
     * listener hears of the move.
     */
    void onRemoteMove(String from, int count, String column, long elapsed, int mine, int theirs);

    void setTimeout(int timeout);

    void detachListener();

    boolean isHost();

    String getFirstMoverId();

    PlayerProfile getLocalPlayer();

    void onMoveAcknowledged(int count, long elapsed, int mine, int theirs);

    String getInitialMoves();

    int getLocalRoundsWon();

    int getLocalWins();

    int getRound();

    String getLocalId();

    int getTurnTime();

    MatchSettings getSettings();

    String getLocalCloseReason();

    SessionStatus getState();

    int getRemoteRoundsWon();

    void setTurnTime(int turnTime);

    boolean mayReject();

    void close();

    void setFirstMoverId(String id);

    boolean isRematchFirstRound();

    /**
     * In MatchSessionImpl a null or empty reason leaves the earlier reason in place, and the state
     * becomes CLOSED either way.
     */
    void closeWith(String localReason, String remoteReason);

    void setInitialMoves(String moves, int count);

    String getAlternateName();

    int getTimeout();

    void onLocalRoundWon();

    boolean isActive();

    long getRemainingTimeout();

    /**
     * In MatchSessionImpl, QUIT with any reason but STARTING_REMATCH deactivates the session
     * before the listener is told.
     */
    void onStateChanged(String requestId, PlayerState playerState, QuitReason quitReason, long info);

    String getInitialFirstMoverId();

    boolean isCompetitive();

    String getPreviousSessionId();

    String getRemoteCloseReason();

    PlayerProfile getRemotePlayer();

    long getRemoteRemainingTime(boolean adjusted);

    void setListener(MatchListener matchListener);

    int getMaxRounds();

    int getRemoteWins();

    void setCounters(int localWins, int remoteWins, int localRoundsWon, int remoteRoundsWon);

    void attachListener(MatchListener matchListener);

    void setTitle(String title);

    boolean hasTimeLimits();

    String getRoom();

    enum PlayerState {
        UNKNOWN,
        NOT_AVAILABLE,
        READY_TO_PLAY,
        QUIT
    }

    /**
     * STARTING_REMATCH is the one quit reason that leaves a MatchSessionImpl active.
     */
    enum QuitReason {
        SESSION_CLOSED,
        STARTING_REMATCH,
        FOUND_IN_OTHER_QUICKMATCH,
        OTHER
    }

    /**
     * Lifecycle status returned by getState; closeWith moves it to CLOSED, apart from the separate
     * active flag.
     */
    enum SessionStatus {
        CREATED,
        ONGOING,
        CLOSED,
        UNDEFINED
    }

    /**
     * Immutable player description with public final fields, filled from the invite. month is
     * 1-12, or -1 when not sent.
     */
    class PlayerProfile {
        public final String monthlyRating;
        public final String rating;
        public final int month;
        public final String xp;

        public PlayerProfile(String rating, String xp, int month, String monthlyRating) {
            this.rating = rating;
            this.monthlyRating = monthlyRating;
            this.xp = xp;
            this.month = month;
        }
    }
}
