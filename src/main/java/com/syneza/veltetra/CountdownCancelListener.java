package com.syneza.veltetra;

import android.content.DialogInterface;

/**
 * Cancelling the match preview's progress dialog leaves the preview.
 */
class CountdownCancelListener implements DialogInterface.OnCancelListener {
    private final NewOnlineMatchPreviewActivity preview;

    CountdownCancelListener(NewOnlineMatchPreviewActivity preview) {
        this.preview = preview;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        preview.finish();
    }
}
