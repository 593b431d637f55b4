package com.syneza.veltetra;

/**
 * The "search" button of the online game screen's end panel: leaves the game for matchmaking.
 */
class SearchMatchListener implements Runnable {
    private final NewOnlineGameActivity activity;

    SearchMatchListener(NewOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.returnToMatchmaking();
    }
}
