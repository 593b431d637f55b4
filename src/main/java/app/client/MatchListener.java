/*
 * Callbacks a MatchSession sends out. In MatchSessionImpl every call passes the session itself
 * first, so one listener can serve several sessions. Remote moves and acknowledgements carry only
 * the elapsed time, since the session keeps the clock values.
 */
package app.client;

public interface MatchListener {
    void onDeactivated(MatchSession session);

    void onCompleteRequested(MatchSession session);

    void onRematchStarted(MatchSession session);

    void onRemoteMove(MatchSession session, String from, int count, String column, long elapsedMs);

    void onMoveAcknowledged(MatchSession session, int count, long elapsedMs);

    void onClosed(MatchSession session, MatchSession.SessionStatus status);

    void onRematchReady(MatchSession session, MatchSession rematchSession);

    void onStateChanged(MatchSession session, String playerId, MatchSession.PlayerState state, MatchSession.QuitReason reason, long timeRemainingMs);
}
