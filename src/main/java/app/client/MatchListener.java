package app.client;

/**
 * MatchSessionImpl calls these synchronously from the session method that triggers them.
 */
public interface MatchListener {
    void onDeactivated(MatchSession session);

    void onCompleteRequested(MatchSession session);

    void onRematchStarted(MatchSession session);

    void onResultReported(MatchSession session, String reason, int resultType, String extraInfo, long timeUsed);

    void onRoundProgress(MatchSession session, int round, long remainingTimeMs);

    void onClosed(MatchSession session, MatchSession.SessionStatus status);

    /**
     * rematchSession can be null when the rematch was started silently.
     */
    void onRematchReady(MatchSession session, MatchSession rematchSession);

    void onStateChanged(MatchSession session, String playerId, MatchSession.PlayerState state, MatchSession.QuitReason reason, long timeRemainingMs);
}
