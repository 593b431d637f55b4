package app.client;

import java.util.Collection;
import message.ChatMessage;

/**
 * Represents one connection to the server: connecting, logging in, sessions, chat and score
 * requests.
 */
public interface Client {
    public class LoginInfo {
        public final String username;
        public final String password;
        public final String token;

        public final String server;

        /**
         * Fills password, token and server with empty strings, never null, so equals can compare
         * them without a null check.
         */
        public LoginInfo(String username) {
            this(username, "", "", "");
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
            return username.equals(info.username)
                    && password.equals(info.password)
                    && token.equals(info.token)
                    && server.equals(info.server);
        }

        /**
         * Arguments are stored as given, with no null checks.
         */
        public LoginInfo(String username, String password, String token, String server) {
            this.username = username;
            this.password = password;
            this.token = token;
            this.server = server;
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

    void clearSession();

    void connect();

    void disconnect();

    MatchSession findSession(String gameId);

    ConnectionState getState();

    Statistics getStatistics();

    String getToken();

    String getUsername();

    boolean isConnected();

    boolean isLogged();

    void joinSession(MatchSession session);

    void leaveSession(MatchSession session);

    void login(boolean local, LoginInfo loginInfo);

    void login(boolean local, LoginInfo loginInfo, Collection<String> rooms);

    void notifyResult(MatchSession r);

    void refresh();

    void requestProfile(String name);

    void requestRatings(String game);

    void resumeSession(MatchSession session);

    void send(ChatMessage message);

    public void sendAction(String msg, String gameId);

    public void sendCommand(String cmd, String gameId);

    void sendMove(MatchSession session, int move, String data, boolean last);

    void sendToRoom(String what, Collection<String> who);

    void setPaused(MatchSession session, boolean paused);

    void setReady(MatchSession session, boolean ready);

    void stop();
    public void subscribe(String name);
    public void unsubscribe(String name);
}
