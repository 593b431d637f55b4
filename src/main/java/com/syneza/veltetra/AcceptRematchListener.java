package com.syneza.veltetra;

/**
 * The "accept" button of the online game screen's end panel, shown when the opponent asks for a
 * rematch: the same request accepts it.
 */
class AcceptRematchListener implements Runnable {
    private final NewOnlineGameActivity activity;

    AcceptRematchListener(NewOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onlineManager.requestRematch(activity.session);
    }
}
