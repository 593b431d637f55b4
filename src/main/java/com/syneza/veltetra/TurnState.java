package com.syneza.veltetra;

/**
 * The turn states of the older online game screen (NewOnlineGameActivity).
 */
public enum TurnState {
    STARTING,
    LOCAL_TURN,
    SENDING_MOVE,
    REMOTE_TURN,
    END_OF_GAME
}
