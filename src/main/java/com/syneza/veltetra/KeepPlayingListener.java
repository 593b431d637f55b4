package com.syneza.veltetra;

/**
 * The "keep playing" button of the online game screen's quit notice: the notice closes itself and
 * the game goes on.
 */
class KeepPlayingListener implements Runnable {
    KeepPlayingListener(NewOnlineGameActivity activity) {
    }

    @Override
    public void run() {
    }
}
