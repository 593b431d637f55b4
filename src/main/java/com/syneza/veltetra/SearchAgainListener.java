package com.syneza.veltetra;

/**
 * The "search again" button of the online game screen's closed-game notice: leaves the game for
 * matchmaking.
 */
class SearchAgainListener implements Runnable {
    private final NewOnlineGameActivity activity;

    SearchAgainListener(NewOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.returnToMatchmaking();
    }
}
