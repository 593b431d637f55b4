package com.syneza.veltetra;

import android.view.View;
import android.widget.AdapterView;

/**
 * The favourites list's item clicks. The list is not clickable; a row is deleted with its own
 * delete button (ads.FavoritesAdapter), so a click does nothing.
 */
class FavoriteClickListener implements AdapterView.OnItemClickListener {
    FavoriteClickListener(NewOnlineFavoritesActivity activity) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
