package com.syneza.veltetra;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The match preview's countdown: message 2 shows the count and lowers it by one, message 1 opens
 * the game screen with the found session and closes the preview.
 */
class CountdownHandler extends Handler {
    private final NewOnlineMatchPreviewActivity preview;
    private final Context context;

    CountdownHandler(NewOnlineMatchPreviewActivity preview, Context context) {
        super(Looper.getMainLooper());
        this.preview = preview;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2) {
            preview.updateCountdownText();
            preview.countdown--;
        } else if (msg.what == 1) {
            // Set first: the preview's onPause and onStop then leave the match open for the game.
            preview.leavingForNextScreen = true;
            Intent intent = new Intent(context, NewOnlineGameActivity.class);
            intent.putExtra("sessionid", preview.session.getToken());
            intent.putExtra("gameMode", preview.gameMode);
            intent.putExtra("score", preview.score);
            context.startActivity(intent);
            preview.finish();
        }
    }
}
