/*
 * Lets the user add favourite players by typing their public code, and lists the saved favourites.
 * Input is normalised and checked locally, then queued as a pending lookup while the online client
 * is asked to connect. sendPendingLookups passes the queue to the client, and
 * onFriendRequestResult receives each answer, saving confirmed codes to the store and updating the
 * list. createView must run first, because it sets up the view, store, list and adapter that the
 * other methods use.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ads.FavoritesAdapter;

import analytics.FavoritePlayer;
import analytics.PlayStats;

import app.client.Client;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import message.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesPage extends OnlinePage {
    private final OnlineGameView navigator;
    private final Client onlineService;
    private EditText inputField;
    private ListView listView;
    private List<FavoritePlayer> favorites;
    private Map<String, PlayStats> favoriteProfiles;
    private AppController cloudStore;
    private FavoritesAdapter adapter;
    /**
     * Codes waiting for a server answer. A code is added when its lookup starts and removed when
     * its result arrives, so the same code is not requested twice in the meantime.
     */
    private Set<String> pendingUsernames = new HashSet<>();
    private Set<String> checkedUsernames = new HashSet<>();
    private View view;

    public FavoritesPage(OnlineGameView navigator, Client onlineService) {
        this.navigator = navigator;
        this.onlineService = onlineService;
    }

    /**
     * A code that is already pending is ignored silently, with no toast and no second connect
     * call.
     */
    private void requestFriendLookup(String username) {
        if (!this.pendingUsernames.contains(username)) {
            Toast.makeText(this.view.getContext(), R.string.add_favorite_checking_username, Toast.LENGTH_SHORT).show();
            this.pendingUsernames.add(username);
            this.onlineService.connect();
        }
    }

    private void addFavoriteEntry(String username) {
        // The store write comes first. The in-memory list and adapter change only when the write
        // reports success, and the success toast is filled in with the store's remaining slot
        // count.
        boolean success = cloudStore.insertEntry(username, "");

        if (success) {
            this.favorites.add(new FavoritePlayer(username, ""));
            this.adapter.notifyDataSetChanged();
            this.inputField.setText("");
            String template = this.view.getContext().getString(R.string.add_favorite_success);
            Toast.makeText(this.view.getContext(), String.format(template, cloudStore.remainingSlots()), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this.view.getContext(), R.string.add_favorite_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onAdd(View view) {
        // The text is lowercased and trimmed first, so "  Ab12Cd " is checked as "ab12cd". The
        // checks run in order and the first failure shows its message: empty, length outside 6 to
        // 12 or a bad character, already saved, then the user's own code. For example, "ab12c"
        // fails on its length of 5. Only a code that passes every check is looked up.
        String text = this.inputField.getText().toString().toLowerCase().trim();
        if (text.length() == 0) {
            Toast.makeText(view.getContext(), R.string.add_favorite_failed_empty, Toast.LENGTH_SHORT).show();
        }
        else if (text.length() < 6 || text.length() > 12 || !this.isValidCode(text)) {
            Toast.makeText(view.getContext(), R.string.add_favorite_failed_not_a_code, Toast.LENGTH_SHORT).show();
        }
        else if (this.cloudStore.hasEntry(text)) {
            Toast.makeText(view.getContext(), R.string.add_favorite_already_saved, Toast.LENGTH_SHORT).show();
            this.inputField.setText("");
        }
        else if (text.equals(this.onlineService.getPublicId())) {
            Toast.makeText(view.getContext(), R.string.add_favorite_failed_yourself, Toast.LENGTH_SHORT).show();
        }
        else {
            this.requestFriendLookup(text);
        }
    }

    /**
     * Each character must be a lowercase ASCII letter or a digit, so "abc-123" fails on the
     * hyphen. An empty string passes here, but onAdd rejects it earlier.
     */
    private boolean isValidCode(String code) {
        for (int i = 0; i < code.length(); i++) {
            if (!"abcdefghijklmnopqrstuvwxyz0123456789".contains(String.valueOf(code.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.favorites);
    }

    @Override
    public View createView(Context context) {
        // The view and everything bound to it are built once and reused on later calls, which
        // ignore their context argument.
        if (this.view == null) {
            this.view = View.inflate(context, R.layout.mu_online_favorites, null);
            this.cloudStore = VelteTraApplication.getInstance().getGameServices();
            this.inputField = this.view.findViewById(R.id.editFavorite);
            this.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    FavoritesPage.this.onAdd(v);
                    return true;
                }
            });
            this.listView = this.view.findViewById(R.id.listFavorites);
            this.listView.setClickable(false);
            this.favorites = new ArrayList<FavoritePlayer>();
            // The entries are copied into a mutable list because addFavoriteEntry and
            // refreshFavorites change this same list in place, and the adapter holds a reference
            // to it.
            this.favorites.addAll(Arrays.asList(this.cloudStore.getAllEntries()));
            this.view.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoritesPage.this.onAdd(v);
                }
            });

            // If the play-stats query throws, the error goes to the application's handler and
            // favoriteProfiles stays unset when it is handed to the adapter.
            try {
                this.favoriteProfiles = VelteTraApplication.getInstance().getDatabase().getAllPlayStats();
            }
            catch (SQLException ex) {
                VelteTraApplication.getInstance().onDatabaseError(ex);
            }

            this.adapter = new FavoritesAdapter(context, this.favorites, this.favoriteProfiles);
            this.listView.setAdapter(this.adapter);
        }
        return this.view;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme boardTheme, View content) {
    }

    /**
     * The pending mark is cleared whatever the outcome, so a code that failed can be entered
     * again. Status 404 means the code does not exist; any other failure gets the generic message.
     */
    public void onFriendRequestResult(String token, boolean exists, ChatMessage msg) {
        if (exists) {
            this.addFavoriteEntry(token);
        }
        else {
            if (msg.getStatus() == 404) {
                Toast.makeText(this.view.getContext(), R.string.add_favorite_failed_not_exists, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.view.getContext(), R.string.add_favorite_failed, Toast.LENGTH_SHORT).show();
            }
        }
        this.pendingUsernames.remove(token);
    }

    public void onFavoriteChanged(String token, boolean favorite) {
    }

    public void refreshFavorites() {
        // Reloads from the store into the same list object, so the adapter sees the new contents
        // after notifyDataSetChanged.
        List<FavoritePlayer> refreshedList = Arrays.asList(this.cloudStore.getAllEntries());
        this.favorites.clear();
        this.favorites.addAll(refreshedList);
        this.adapter.notifyDataSetChanged();
    }

    public void sendPendingLookups() {
        // Sends every code still pending. Codes stay in the set until their result arrives, so
        // calling this again sends them again.
        for (String username : pendingUsernames) {
            onlineService.addFavorite(username);
        }
    }
}
