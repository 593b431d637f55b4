package app.client;

import java.util.Collection;
import java.util.Objects;
import message.ChatMessage;

/**
 * Represents one connection to the server: connecting, logging in, sessions, chat and score
 * requests.
 */
public interface Client {
    public class MatchmakingRules {
        public final String mode;
        public final String turnTime;
        public final String rejection;

        public final String rounds;

        /**
         * Fills turnTime, rejection and rounds with empty strings, never null, so equals can compare
         * them without a null check.
         */
        public MatchmakingRules(String mode) {
            this(mode, "", "", "");
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is also false for null, so equals(null) returns false.
            if (!(o instanceof MatchmakingRules)) {
                return false;
            }
            MatchmakingRules info = (MatchmakingRules) o;
            // All four fields must be equal. A null field passed through the four-argument
            // constructor makes this throw NullPointerException.
            return mode.equals(info.mode)
                    && turnTime.equals(info.turnTime)
                    && rejection.equals(info.rejection)
                    && rounds.equals(info.rounds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, turnTime, rejection, rounds);
        }

        /**
         * Arguments are stored as given, with no null checks.
         */
        public MatchmakingRules(String mode, String turnTime, String rejection, String rounds) {
            this.mode = mode;
            this.turnTime = turnTime;
            this.rejection = rejection;
            this.rounds = rounds;
        }
    }

    public static enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        LOGGED;
    }

    public static enum LoginResult {
        NORMAL_FLOW,
        UPDATE_NEEDED,
        REGISTRATION_FAILED,
        FORBIDDEN,
        RETRY_LIMIT_REACHED,
        CONNECTED_ELSEWHERE,
        DISCONNECTED,
        ACCOUNT_DELETED;
    }

    void addListener(ClientListener l);

    /**
     * Asks for the quick-match modes and their player counts (qlist).
     */
    void requestQuickMatchModes();

    /**
     * Marks a connection as wanted and connects, or reports the current state again.
     */
    void connect();

    MatchSession getSession(String gameId);

    ConnectionState getState();

    Statistics getStatistics();

    String getPublicId();

    String getUsername();

    boolean isConnected();

    boolean hasPublicId();

    void addSession(MatchSession session);

    /**
     * Leaves the session (qcancel; every invited session is built as host, so cancel is not sent).
     */
    void leaveSession(MatchSession session, boolean success);

    void setMatchmaking(boolean local, MatchmakingRules rules);

    /**
     * Starts (matchmaking_start) or ends (matchmaking_end) the search.
     */
    void setMatchmaking(boolean local, MatchmakingRules rules, Collection<String> favorites);

    void reportBadState(MatchSession r);

    void disconnect();

    /**
     * Asks for the leaderboard of a mode.
     */
    void requestLeaderboard(String mode);

    void requestRanking(String type, String mode);

    /**
     * Asks for the user's ratings.
     */
    void requestRatings();

    /**
     * Asks for the last move again after a reconnect (qlastmove).
     */
    void requestLastMove(MatchSession session);

    void send(ChatMessage message);

    public void acceptRoomRequest(String room, String requester);

    public void sendRoomRequest(String room, String publisher);

    /**
     * Leaves a room (rquit).
     */
    void leaveRoom(String room);

    /**
     * Sends a move (qmove) with the move count after it.
     */
    void sendMove(MatchSession session, int count, String move, boolean win);

    /**
     * Asks for a rematch (qrematch).
     */
    void requestRematch(MatchSession session);

    void joinRoom(String room, Collection<String> favorites);

    /**
     * Tells the opponent whether the game page is shown (ready or not_ready).
     */
    void sendReady(MatchSession session, boolean ready);

    void stop();
    public void addFavorite(String name);
    public void removeFavorite(String name);
}
