package com.syneza.veltetra;

import com.syneza.veltetra.ui.board.FourBoardView;

/**
 * Drops a disc of the side to move on the online game screen's board. The board reports to this
 * task until the drop animation is over; then the move is played into the game, the screen hears
 * the board again and the end callback runs.
 */
class DropDiscTask implements FourBoardView.BoardListener {
    private final NewOnlineGameActivity activity;
    private final int column;
    private final Runnable endCallback;

    DropDiscTask(NewOnlineGameActivity activity, int column, Runnable endCallback) {
        this.activity = activity;
        this.column = column;
        this.endCallback = endCallback;
    }

    void execute(FourBoardView boardView) {
        boardView.setListener(this);
        boardView.dropDisc(column, true);
    }

    @Override
    public void onColumnTapped(int column) {
    }

    @Override
    public void onBoardReady() {
    }

    @Override
    public void onAnimationDone() {
        activity.boardView.setListener(activity);
        activity.gameState.play(column);
        activity.boardView.postInvalidate();
        endCallback.run();
    }
}
