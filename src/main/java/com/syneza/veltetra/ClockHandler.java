package com.syneza.veltetra;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The online game screen's clock tick: message 1 refreshes the clock and posts the next tick a
 * second later.
 */
class ClockHandler extends Handler {
    private final NewOnlineGameActivity activity;

    ClockHandler(NewOnlineGameActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            activity.updateClock();
            activity.scheduleTick();
        }
    }
}
