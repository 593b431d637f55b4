/*
 * A list adapter that shows favorite players, with optional play statistics looked up by player
 * name. Each row's delete button carries its FavoritePlayer as a tag and shares this adapter as
 * its click listener. A click opens a confirmation dialog. On confirm, the player is removed from
 * the adapter's list, the backend and the AppController store, and then the list is redrawn.
 */
package ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import analytics.FavoritePlayer;
import analytics.PlayStats;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;

import java.util.List;
import java.util.Map;

public class FavoritesAdapter extends BaseAdapter implements View.OnClickListener {

   private Context context;
   /**
    * This is the list the caller passed in, not a copy, so deletions in onClick change the
    * caller's list too.
    */
   private List<FavoritePlayer> favorites;
   /**
    * Keys are player names as returned by getName. A favorite with no entry shows only its name
    * and alias.
    */
   private Map<String, PlayStats> statsByName;

   public FavoritesAdapter(Context context, List<FavoritePlayer> favorites, Map<String, PlayStats> statsByName) {
      this.context = context;
      this.favorites = favorites;
      this.statsByName = statsByName;
   }

   public int getCount() {
      return this.favorites.size();
   }

   public Object getItem(int position) {
      return this.favorites.get(position);
   }

   public long getItemId(int position) {
      // The position doubles as the id, so the ids of later rows shift down after a deletion.
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      FavoritePlayer favorite = this.favorites.get(position);
      View row = convertView;
      // Recycled rows are reused as they are and only a null convertView is inflated. That is why
      // every branch below sets visibility explicitly, so nothing carries over from a row's
      // earlier player.
      if(convertView == null) {
         row = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_favorites_list_row, null);
      }

      TextView idView = (TextView)row.findViewById(R.id.favoriteid);
      idView.setText(favorite.getName());
      ((TextView)row.findViewById(R.id.favoriteAlias)).setText(favorite.getLastAlias());
      TextView totalSinceView = (TextView)row.findViewById(R.id.favoriteTotalSince);
      TextView lastMatchView = (TextView)row.findViewById(R.id.favoriteLastMatch);
      TextView statsView = (TextView)row.findViewById(R.id.favoriteStats);
      PlayStats stats = this.statsByName.get(favorite.getName());
      if(stats != null) {
         totalSinceView.setText(String.format(this.context.getString(R.string.favorite_total_since), stats.getTotalGames()));
         totalSinceView.setVisibility(View.VISIBLE);
         statsView.setText(String.format(this.context.getString(R.string.favorite_stats), stats.getWins(), stats.getLosses(), stats.getDraws()));
         statsView.setVisibility(View.VISIBLE);
         // An empty last-played date hides the last-match line, while the total and win/loss/draw
         // lines stay visible.
         if(stats.getLastPlayedDate().length() > 0) {
            lastMatchView.setText(String.format(this.context.getString(R.string.favorite_last_match), stats.getLastPlayedDate()));
            lastMatchView.setVisibility(View.VISIBLE);
         } else {
            lastMatchView.setVisibility(View.GONE);
         }
      } else {
         totalSinceView.setVisibility(View.GONE);
         lastMatchView.setVisibility(View.GONE);
         statsView.setVisibility(View.GONE);
      }

      View deleteButton = (ImageButton)row.findViewById(R.id.buttonDelete);
      // A focusable button inside a ListView row would take focus from the row, so it is made
      // non-focusable to keep the row's own item clicks working.
      deleteButton.setFocusableInTouchMode(false);
      deleteButton.setFocusable(false);
      deleteButton.setOnClickListener(this);
      // The tag lets the single shared onClick know which favorite this row's button belongs to.
      deleteButton.setTag(favorite);
      return row;
   }

   public void onClick(View view) {
      FavoritePlayer favorite = (FavoritePlayer)view.getTag();
      String message = String.format(this.context.getString(R.string.favorite_delete_dialog_title), favorite.getName());
      AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
      // The dialog cannot be cancelled with back or an outside tap, so the user must choose yes or
      // no.
      builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.favorite_delete_yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The list entry is removed first, then the backend and AppController entries by name.
            // notifyDataSetChanged comes last so the redraw sees the shorter list. remove uses
            // equals and drops only the first match.
            FavoritesAdapter.this.favorites.remove(favorite);
            String name = favorite.getName();
            VelteTraApplication.getInstance().getBackend().removeFavorite(name);
            AppController.getInstance(FavoritesAdapter.this.context).deleteEntry(name);
            FavoritesAdapter.this.notifyDataSetChanged();
         }
      }).setNegativeButton(R.string.favorite_delete_no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
         }
      });
      builder.create().show();
   }
}
