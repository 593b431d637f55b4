package com.syneza.veltetra;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The favourites screen's code field: an editor action (Done) adds the code, as the add button does.
 */
class EditorActionHandler implements TextView.OnEditorActionListener {
    private final NewOnlineFavoritesActivity activity;

    EditorActionHandler(NewOnlineFavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.onAdd(v);
        return true;
    }
}
