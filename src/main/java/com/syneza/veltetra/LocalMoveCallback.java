package com.syneza.veltetra;

/**
 * Runs when the local player's disc has landed on the online game screen: the game ends there or
 * the move is being sent, and the move goes to the server with the move count and the win flag.
 */
class LocalMoveCallback implements Runnable {
    private final NewOnlineGameActivity activity;
    private final int column;

    LocalMoveCallback(NewOnlineGameActivity activity, int column) {
        this.activity = activity;
        this.column = column;
    }

    @Override
    public void run() {
        activity.setState(activity.gameState.isGameOver() ? TurnState.END_OF_GAME : TurnState.SENDING_MOVE,
                TurnState.LOCAL_TURN);
        // The local clock is unknown until the server confirms the move; the opponent's turn
        // starts now.
        activity.lastLocalMoveTimestamp = -1;
        activity.remoteTurnStartMillis = System.currentTimeMillis();
        activity.onlineManager.sendMove(activity.session, activity.gameState.getMoveCount(), column + "",
                activity.gameState.getWinner() == activity.localPlayer);
    }
}
