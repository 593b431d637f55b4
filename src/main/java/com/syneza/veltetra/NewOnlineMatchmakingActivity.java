/*
 * Searches for an online opponent and hands a found match to NewOnlineMatchPreviewActivity.
 * onResume asks the shared client to connect, and a LOGGED state turns matchmaking on with rules
 * for the current game mode and, in favorites-only mode, the stored favorite keys. When an invite
 * arrives, onInvite records the session, sets navigatedToPreview and starts the preview with the
 * session token before finishing. onPause uses those two fields to choose between switching
 * matchmaking off, leaving the session, or keeping it for the preview.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import dialogs.NoticeDialog;
import ads.ActivityHook;
import ads.NoOpActivityHook;
import app.client.Client;
import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import app.client.ClientListener;
import app.client.GameRating;
import app.client.MatchSession;
import app.client.Rating;
import app.client.Statistics;
import app.client.UserProfile;
import message.ChatMessage;
import util.ToolbarHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * New matchmaking interface. The player is looking for an opponent around the world.
 * The game can be "play again" with a new opponent and favorites can be configured.
 * 
 */
public class NewOnlineMatchmakingActivity extends Activity implements ClientListener {
    
    /**
     * Shared client from the application; this activity registers in onStart, connects in onResume
     * and calls stop in onStop.
     */
    private Client clienteConexion;
    
    private AppController preferences;
    
    private TextView progressInfoText;
    private View progressBox;
    
    private TextView connectingText;
    private TextView connInfoText;
    
    private TextView nickInfoText;
    private TextView codeInfoText;
    private View nickBox;
    private ImageButton starButton;
    private TextView starText;
    
    private NoticeDialog noticeView;
    private ActivityHook adsHelper;
    
    /**
     * Shown by onNews when not null; otherwise defaultNewsMessage, the plain text of an HTML
     * string resource, is shown.
     */
    private String newsMessage;
    private String defaultNewsMessage;
    
    /**
     * Text for the progress line; the preview passes its own message, and without the extra a
     * searching message is used. refreshInfo appends "..." to it while connected.
     */
    private String initialMessage;
    /**
     * Set from the force_favorites extra and toggled by the star button; when true, matchmaking
     * receives the favorite keys instead of null.
     */
    private boolean favoritesOnly;

    private boolean viewReady; // True if setupView is fully completed.
    
    /**
     * Set by onInvite; while it is null, onPause treats the user as still searching.
     */
    private MatchSession currentSession;
    /**
     * True only from onInvite until the next onStart or onResume; it keeps onPause from leaving a
     * session the preview is about to use.
     */
    private boolean navigatedToPreview;

    private String gameMode = "";

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ajustes
        preferences = AppController.getInstance(this);
        
        // Client singleton
        clienteConexion = VelteTraApplication.getInstance().getBackend();


        // Read settings for online_games
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        preferences.loadPreferences();

        Intent intent = getIntent();

        gameMode = intent.getStringExtra("gameMode");
        if (gameMode == null) {
            gameMode = "";
        }

        favoritesOnly = intent.getBooleanExtra("force_favorites", false);

        initialMessage = intent.getStringExtra("initial_message");
        if (initialMessage == null) {
            initialMessage = getString(R.string.online_matchmaking_searching);
        }

        // Initialization
        defaultNewsMessage = ToolbarHelper.fromHtml(getString(R.string.mugs_news_info_expanded)).toString();
        currentSession = null;
        navigatedToPreview = false;

        setupViews();
        ToolbarHelper.setupActionBar(this, true);
    }
    
    /**
     * View creation
     */
    private void setupViews() {
        setContentView(R.layout.new_matchmaking);
        // NoticeDialog wraps the view inflated from the stub; onLoginResult hands it to
        // showConnectionError.
        noticeView = new NoticeDialog(((ViewStub) findViewById(R.id.stub_notice)).inflate());
        
        adsHelper = new NoOpActivityHook().create(R.id.ads, this);
        
        progressInfoText = (TextView) findViewById(R.id.progressInfoTextView);
        progressInfoText.setText(initialMessage);
        
        progressBox = findViewById(R.id.progressBox);
        // Keeps the display on while the progress box is shown during the search.
        progressBox.setKeepScreenOn(true);
        
        connectingText = (TextView) findViewById(R.id.connectingText);
        connInfoText = (TextView) findViewById(R.id.conn_info);
        nickInfoText = (TextView) findViewById(R.id.nick_info);
        codeInfoText = (TextView) findViewById(R.id.code_info);
        nickBox = findViewById(R.id.nick_box);
        starButton = (ImageButton) findViewById(R.id.star);
        starText = (TextView) findViewById(R.id.starText);
        updateStarButton();

        adsHelper.show();
        
        viewReady = true;
    }
    
    /**
     * Matchmaking "for all" or "only favorites"
     */
    private void updateStarButton() {
        // The filled star with the "tap for all" text means favorites-only is on; the outline star
        // with "tap for favorites" means everyone is searched.
        if (favoritesOnly) {
            starButton.setBackgroundResource(R.drawable.oxygen_rating_star_large);
            starText.setText(R.string.matchmaking_tap_all);
        } else {
            starButton.setBackgroundResource(R.drawable.oxygen_rating_star_bw_large);
            starText.setText(R.string.matchmaking_tap_favorites);
        }
    }
    
    public void onNews(View view) {

        if(newsMessage==null){
            Toast.makeText(this, defaultNewsMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, newsMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Show network state and info
     */
    private void refreshInfo() {
        // Before setupViews completes, the view fields are still null, so nothing is updated.
        if (viewReady) {
            if (preferences.isAliasShown()) {
                nickInfoText.setText(clienteConexion.getUsername());
            } else {
                nickInfoText.setText(getString(R.string.player_you));
            }
            codeInfoText.setText("#" + clienteConexion.getPublicId());
            // Connected shows the nickname box and the progress line; disconnected hides both and
            // shows the connecting text with a not-logged message.
            if (clienteConexion.isConnected()) {
                nickBox.setVisibility(View.VISIBLE);
                connectingText.setVisibility(View.INVISIBLE);
                progressBox.setVisibility(View.VISIBLE);
                progressInfoText.setText(initialMessage + "...");
            } else {
                nickBox.setVisibility(View.INVISIBLE);
                progressBox.setVisibility(View.INVISIBLE);
                connectingText.setVisibility(View.VISIBLE);
                progressInfoText.setText(getString(R.string.online_you_are_not_logged));
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Clearing both fields on start means onPause switches matchmaking off again unless a new
        // invite arrives first.
        currentSession = null;
        navigatedToPreview = false;
        applyBackgroundTheme();

         clienteConexion.addListener(this);
   }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        adsHelper.onResume(this);
        
        // Reset state
        navigatedToPreview = false;

         // A successful connect reports LOGGED, which starts the search in onStateChanged.
         clienteConexion.connect();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        adsHelper.onPause(this);
        // setMatchmaking(false, ...) carries the same game-mode rules that were used to switch the
        // search on.
        if (currentSession == null) {
        	//El usuario se ha retirado de la búsqueda.
        	//El segundo parametro informa sobre el modo de juegos en el que está trabajando el usuario
        	
        		 clienteConexion.setMatchmaking(false, new Client.MatchmakingRules(gameMode));
        // Dont remove match session if we navigate to preview 
        } else if (! navigatedToPreview) {
        	
        	 // An invite that did not lead to the preview is left here.
        	 clienteConexion.leaveSession(currentSession, false);
        }
        
        super.onPause();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        
         // Every stop calls stop, also after handing over to the preview, which connects again in
         // its own onStart.
         clienteConexion.stop();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	
        adsHelper.onDestroy(this);
        
        super.onDestroy();
    }
    
    /**
     * Apply current theme background to matchmaking
     */
    private void applyBackgroundTheme() {
        
        View container = findViewById(R.id.backgroundLayout);

        TextView[] textViews = new TextView[] {
                (TextView) findViewById(R.id.nick_info),
                (TextView) findViewById(R.id.code_info), 
                (TextView) findViewById(R.id.connectingText),
                (TextView) findViewById(R.id.conn_info),
                (TextView) findViewById(R.id.progressInfoTextView) };
        
        AppController.getInstance(this).getThemeSettings().applyTheme(this, null, container, textViews, true);
        
    }
    
    public void onFavoritesClick(View view) {
        
    	//Está definida ninguna persona como favoritos
        if (preferences.getEntryCount() == 0) {
            Toast.makeText(this, R.string.favorites_no_favorites, Toast.LENGTH_LONG).show();
        } else {
            favoritesOnly = !favoritesOnly;
            updateStarButton();
            // Matchmaking is restarted with the new filter: the favorite keys when favorites-only
            // is now on, null otherwise.
            clienteConexion.setMatchmaking(true, new Client.MatchmakingRules(gameMode), (favoritesOnly ? preferences.getKeys() : null));
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Discard changes, then update view to reflect configuration
        super.onConfigurationChanged(newConfig);
        // Only the texts and visibilities are refreshed; the layout is not reloaded.
        refreshInfo();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result =  true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, CuatroEnLinea.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
	// ClientListener
	@Override
	public void onStateChanged(ConnectionState estado) {
        // LOGGED starts the search; CONNECTING and DISCONNECTED only change the status line, and
        // refreshInfo runs after any state.
        switch (estado) {
        case LOGGED:
            connInfoText.setText(R.string.online_connected);
         // Search for opponent
         clienteConexion.setMatchmaking(true, new Client.MatchmakingRules(gameMode), (favoritesOnly ? preferences.getKeys()
                    : null));
            break;
        case CONNECTING:
            connInfoText.setText(R.string.online_connecting);
            break;
        case DISCONNECTED:
            connInfoText.setText(R.string.online_you_are_not_logged);
            break;
        default:
            break;
    }
    refreshInfo();		
	}

	@Override
	public void onLoginResult(LoginResult error, String message) {
		refreshInfo();
        AppController.showConnectionError(this, error, message, clienteConexion, noticeView);	
	}

	@Override
	public void onInvite(MatchSession sesion) {
        preferences.registerEvent(this, 1);
        
        currentSession = sesion;
        
        // Match starting !!
        Intent intent = new Intent(this, NewOnlineMatchPreviewActivity.class);
        
        intent.putExtra("session", sesion.toString()); //quitar, no deberia ser necesario
        // The preview looks the session up again with this token through Client.getSession.
        intent.putExtra("sessionid",sesion.getToken()); //identificador de la sesion
        intent.putExtra("force_favorites", favoritesOnly);
        intent.putExtra("gameMode", gameMode);
        // The search-another button stays available unless favorites-only is on with fewer than
        // two favorites: favorites-only with 1 entry gives false, with 2 gives true, and a normal
        // search always gives true.
        intent.putExtra("enable_search_other", !favoritesOnly || (favoritesOnly && preferences.getEntryCount() > 1));
        
        // Set before startActivity so the onPause that follows keeps the session for the preview.
        navigatedToPreview = true;
        
        startActivity(intent);
        finish();
	}

	@Override
	public void onStatistics(Statistics event) {
        // Counts appear only when at least one player is reported online; favorites-only shows the
        // online favorites count, otherwise the total online count.
        if(event.onlineCount>0) {
            if(favoritesOnly) {
                connInfoText.setText(String.format(getString(R.string.online_matchmaking_last_favorites_count_info), event.favoritesOnline));
            } else {
                connInfoText.setText(String.format(getString(R.string.online_matchmaking_last_logged_count_info), event.onlineCount));
            }
        }
	}

	@Override
	public void onRanking(String client, String skill, Map<String, String> general, List<Map<String, String>> ranking) {
		
	}

	@Override
	public void onRoomEvent(String command, ChatMessage msg) {
	}

	@Override
	public void onFavoriteAdded(String text, boolean accepted, ChatMessage m) {
	}

	@Override
	public void onLeaderboard(UserProfile profile) {
	}

	@Override
	public void onRatings(List<Rating> ratings, int max, int total) {
	}

	@Override
	public void onRoomJoined(String user, boolean unsub) {
	}

	@Override
	public void onFavorites(Collection<String> who, String comment) {
	}

	@Override
	public void onFavoriteRemoved(String username, boolean replace) {
	}

	@Override
	public void onNextSession(MatchSession session) {
	}

	@Override
	public void onGameRatings(List<GameRating> ratings) {
	}
	
}
