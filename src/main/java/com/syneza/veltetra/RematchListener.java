package com.syneza.veltetra;

/**
 * The "rematch" button of the online game screen's end panel: asks the opponent for a rematch.
 */
class RematchListener implements Runnable {
    private final NewOnlineGameActivity activity;

    RematchListener(NewOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onlineManager.requestRematch(activity.session);
    }
}
