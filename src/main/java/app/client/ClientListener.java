/*
 * Callback interface of the type that Client.addListener accepts: each method receives one kind of
 * client result or event, such as login outcomes, connection state changes, room and favorite
 * updates, invites and sessions, leaderboards, ratings, rankings and statistics, passed as parsed
 * objects like UserProfile, Rating and GameRating or as the raw ChatMessage.
 */
package app.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import message.ChatMessage;

public interface ClientListener {
    public void onRoomEvent(String room, ChatMessage msg);
    public void onInvite(MatchSession session);
    public void onLoginResult(LoginResult loginResult, String token);
    public void onFavoriteAdded(String user, boolean added, ChatMessage msg);
    public void onLeaderboard(UserProfile profile);
    public void onRatings(List<Rating> ratings, int max, int total);
    public void onRanking(String type, String mode, Map<String, String> own, List<Map<String, String>> rows);
    public void onRoomJoined(String room, boolean joined);
    public void onFavorites(Collection<String> favorites, String favsMod);
    public void onStateChanged(ConnectionState state);
    public void onFavoriteRemoved(String user, boolean removed);

    public void onNextSession(MatchSession session);

    void onStatistics(Statistics stats);

    void onGameRatings(List<GameRating> ratings);
}
