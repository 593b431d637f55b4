package app.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import message.ChatMessage;

/**
 * Receives server events from a Client. Instances are registered through Client.addListener.
 */
public interface ClientListener {
    public void onChatMessage(String command, ChatMessage msg);
    public void onError(MatchSession s);
    /**
     * Reports how a login attempt ended, together with the token received for it.
     */
    public void onLoginResult(LoginResult loginResult, String token);
    public void onMessage(String text, boolean murder, ChatMessage m);
    public void onProfile(UserProfile profile);
    public void onRatings(List<Rating> ratings, int max, int total);
    public void onRoomInfo(String topic, String container, Map<String, String> reqValues, List<Map<String, String>> values);
    public void onRoomUpdate(String user, boolean unsub);
    public void onRoomUsers(Collection<String> who, String comment);
    public void onStateChanged(ConnectionState state);
    public void onUserUpdate(String username, boolean replace);

    public void onResult(MatchSession session);

    void onStatistics(Statistics stats);

    void onGameRatings(List<GameRating> ratings);
}
