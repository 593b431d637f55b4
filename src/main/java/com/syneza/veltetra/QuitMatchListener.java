package com.syneza.veltetra;

/**
 * The "quit" button of the online game screen's quit notice: leaves the game and closes the
 * screen.
 */
class QuitMatchListener implements Runnable {
    private final NewOnlineGameActivity activity;

    QuitMatchListener(NewOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onlineManager.leaveSession(activity.session, true);
        activity.finish();
    }
}
