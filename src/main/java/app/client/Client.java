package app.client;

import java.util.Collection;
import java.util.Objects;
import message.ChatMessage;

/**
 * Represents one connection to the server: connecting, logging in, sessions, chat and score
 * requests.
 */
public interface Client {
    public class LoginInfo {
        public final String mode;
        public final String turnTime;
        public final String rejection;

        public final String rounds;

        /**
         * Fills turnTime, rejection and rounds with empty strings, never null, so equals can compare
         * them without a null check.
         */
        public LoginInfo(String mode) {
            this(mode, "", "", "");
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is also false for null, so equals(null) returns false.
            if (!(o instanceof LoginInfo)) {
                return false;
            }
            LoginInfo info = (LoginInfo) o;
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
        public LoginInfo(String mode, String turnTime, String rejection, String rounds) {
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
    void clearSession();

    /**
     * Marks a connection as wanted and connects, or reports the current state again.
     */
    void reset();

    MatchSession parseResult(String gameId);

    ConnectionState getState();

    Statistics getStatistics();

    String getToken();

    String getUsername();

    boolean isConnected();

    boolean isLogged();

    void onResult(MatchSession session);

    /**
     * Leaves the session (qcancel; every invited session is built as host, so cancel is not sent).
     */
    void applyResult(MatchSession session, boolean success);

    void login(boolean local, LoginInfo loginInfo);

    /**
     * Starts (matchmaking_start) or ends (matchmaking_end) the search.
     */
    void updateLogin(boolean local, LoginInfo loginInfo, Collection<String> rooms);

    void notifyResult(MatchSession r);

    void refresh();

    /**
     * Asks for the leaderboard of a mode.
     */
    void requestRoom(String mode);

    void requestRanking(String type, String mode);

    /**
     * Asks for the user's ratings.
     */
    void reconnect();

    /**
     * Asks for the last move again after a reconnect (qlastmove).
     */
    void setResult(MatchSession session);

    void handleResponse(ChatMessage message);

    public void sendAction(String msg, String gameId);

    public void sendCommand(String cmd, String gameId);

    /**
     * Leaves a room (rquit).
     */
    void sendRaw(String room);

    /**
     * Sends a move (qmove) with the move count after it.
     */
    void applyError(MatchSession session, int move, String data, boolean last);

    /**
     * Asks for a rematch (qrematch).
     */
    void reportResult(MatchSession session);

    void sendToRoom(String what, Collection<String> who);

    /**
     * Tells the opponent whether the game page is shown (ready or not_ready).
     */
    void handleResult(MatchSession session, boolean ready);

    void stop();
    public void subscribe(String name);
    public void unsubscribe(String name);
}
