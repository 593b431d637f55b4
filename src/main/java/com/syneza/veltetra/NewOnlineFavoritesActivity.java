/*
 * Shows the saved favorite player codes in a list and lets the user add a new six-character code
 * from a text field. onCreate loads the stored entries from AppController and the play stats from
 * the database, then binds both to a FavoritesAdapter. onAdd checks the typed code, saves it
 * through the controller, and adds it to the shown list only after a save succeeds, so the store
 * and the list stay matched. Separate handler classes, each given this activity, receive editor
 * actions and list clicks.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ads.FavoritesAdapter;

import analytics.FavoritePlayer;

import util.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NewOnlineFavoritesActivity extends Activity {
	
	private AppController settings;
	private EditText favoriteInput;
	private ListView favoritesList;
	private List favorites;
	private Map favoriteNames;
	private FavoritesAdapter adapter;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.favorites);

        settings = AppController.getInstance(this);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());

		// Preferences are loaded before the entries are read below.
		settings.loadPreferences();

        setContentView(R.layout.new_favorites);

        favoriteInput = (EditText)findViewById(R.id.editFavorite);
        favoriteInput.setOnEditorActionListener(new EditorActionHandler(this));
        favoritesList = (ListView)findViewById(R.id.listFavorites);
        favoritesList.setClickable(false);
        
        favorites = new ArrayList();
        // Copied into an ArrayList because onAdd appends to it and Arrays.asList gives a
        // fixed-size list.
        favorites.addAll(Arrays.asList(settings.getAllEntries()));
        
        try {
        	favoriteNames = VelteTraApplication.getInstance().getDatabase().getAllPlayStats();
        } catch(SQLException e) {
    		// After this error favoriteNames stays null when it is passed to the adapter.
    		VelteTraApplication.getInstance().onDatabaseError(e);
    	}
        
        adapter = new FavoritesAdapter(this, favorites, favoriteNames);
        favoritesList.setOnItemClickListener(new FavoriteClickListener(this));
        favoritesList.setAdapter(adapter);
        
        applyTheme();
        
        ToolbarHelper.setupActionBar(this, true);
        // Keeps the keyboard closed until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
	@Override    
	protected void onPause() {
		super.onPause();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		System.gc();
	}

    private void applyTheme() {
    	View layout = findViewById(R.id.backgroundLayout);
    	TextView[] views = new TextView[2];
    	views[0] = (TextView)findViewById(R.id.desc);
    	views[1] = (TextView)findViewById(R.id.favoriteSymbol);
    	AppController.getInstance(this).getThemeSettings().applyTheme(this, null, layout, views, true);
    }
    
	public void onAdd(View view) {
		// Trimmed first, so "  ab12cd " counts as a six-character code.
		String newFavCode = favoriteInput.getText().toString().trim();
		if(newFavCode.length()==0) {
			Toast.makeText(this, R.string.add_favorite_failed_empty, Toast.LENGTH_SHORT).show();
		} else if(newFavCode.length()!=6) {
			Toast.makeText(this, R.string.add_favorite_failed_not_a_code, Toast.LENGTH_SHORT).show();
		} else if(settings.hasEntry(newFavCode)) {
			Toast.makeText(this, R.string.add_favorite_already_saved, Toast.LENGTH_SHORT).show();
			favoriteInput.setText("");
		} else {
			// The list is changed only when the store accepts the code, and the toast formats the
			// slots left after the insert.
			if(settings.insertEntry(newFavCode, "")) {
				favorites.add(new FavoritePlayer(newFavCode, ""));
				adapter.notifyDataSetChanged();
				favoriteInput.setText("");
				Toast.makeText(this, String.format(getString(R.string.add_favorite_success),
						settings.remainingSlots()), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.add_favorite_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
