package com.syneza.veltetra;

/**
 * Runs when the opponent's disc has landed on the online game screen: the game ends there or it is
 * the local player's turn.
 */
class RemoteMoveCallback implements Runnable {
    private final NewOnlineGameActivity activity;

    RemoteMoveCallback(NewOnlineGameActivity activity, int column) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setState(activity.gameState.isGameOver() ? TurnState.END_OF_GAME : TurnState.LOCAL_TURN,
                TurnState.REMOTE_TURN);
    }
}
