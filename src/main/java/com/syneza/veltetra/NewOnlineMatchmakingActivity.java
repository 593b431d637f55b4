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

import com.syneza.veltetra.ui.NoticeView;
import com.syneza.online.client.Avisos;
import com.syneza.online.client.ClientError;
import com.syneza.online.client.ConnectionState;
import com.syneza.online.client.IClienteConexion;
import com.syneza.online.client.MatchmakingStats;
import com.syneza.online.client.Session;
import com.syneza.online.client.impl.ClientFactory;
import com.syneza.online.model.ServerEvent;

import java.util.List;
import java.util.Map;

/**
 * New matchmaking interface. The player is looking for an opponent around the world.
 * The game can be "play again" with a new opponent and favorites can be configured.
 * 
 */
public class NewOnlineMatchmakingActivity extends Activity implements Avisos {
    
    private IClienteConexion clienteConexion;
    
    private AppSettings preferences;
    
    private TextView progressInfoText;
    private View progressBox;
    
    private TextView connectingText;
    private TextView connInfoText;
    
    private TextView nickInfoText;
    private TextView codeInfoText;
    private View nickBox;
    private ImageButton starButton;
    private TextView starText;
    
    private NoticeView noticeView;
    private AdsHelper adsHelper;
    
    private String newsMessage;
    private String defaultNewsMessage;
    
    /**
     * Text shown while searching. It falls back to the searching string when the extra is absent.
     */
    private String initialMessage;
    private boolean favoritesOnly;

    private boolean viewReady; // True if setupView is fully completed.
    
    private Session currentSession;
    /**
     * When true, the found session now belongs to the preview screen, so onPause must not close
     * it.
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
        preferences = AppSettings.getInstance(this);
        
        // Client singleton
        clienteConexion = ClientFactory.getInstance("veltetra", "VelteTra", "com.syneza.veltetra", this.getApplicationContext());


        // Read settings for online_games
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        preferences.load(settings);

        Intent intent = getIntent();

        // Extras are read before setupViews, which shows initialMessage and sets the star from
        // favoritesOnly.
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
        currentSession = null;
        navigatedToPreview = false;

        setupViews();
        WindowHelper.applyWindowFlags(this, true);
    }
    
    /**
     * View creation
     */
    private void setupViews() {
        setContentView(R.layout.new_matchmaking);
        noticeView = new NoticeView(((ViewStub) findViewById(R.id.stub_notice)).inflate());
        
        adsHelper = new AdsHelper().attach(R.id.ads, this);
        
        progressInfoText = (TextView) findViewById(R.id.progressInfoTextView);
        progressInfoText.setText(initialMessage);
        
        progressBox = (View) findViewById(R.id.progressBox);
        progressBox.setKeepScreenOn(true);
        
        connectingText = (TextView) findViewById(R.id.connectingText);
        connInfoText = (TextView) findViewById(R.id.conn_info);
        nickInfoText = (TextView) findViewById(R.id.nick_info);
        codeInfoText = (TextView) findViewById(R.id.code_info);
        nickBox = (View) findViewById(R.id.nick_box);
        starButton = (ImageButton) findViewById(R.id.star);
        starText = (TextView) findViewById(R.id.starText);
        updateStarButton();

        adsHelper.load();
        
        // Set last, so refreshInfo (which client callbacks can trigger) never touches views before
        // they exist.
        viewReady = true;
    }
    
    /**
     * Matchmaking "for all" or "only favorites"
     */
    private void updateStarButton() {
        if (favoritesOnly) {
            starButton.setBackgroundResource(R.drawable.oxygen_rating_star_large);
            starText.setText(R.string.matchmaking_tap_all);
        } else {
            starButton.setBackgroundResource(R.drawable.oxygen_rating_star_bw_large);
            starText.setText(R.string.matchmaking_tap_favorites);
        }
    }
    
    public void onNews(View view) {

        // Falls back to defaultNewsMessage when no news has been set.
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
        if (viewReady) {
            if (preferences.showCodes()) {
                nickInfoText.setText(clienteConexion.getNickname());
            } else {
                nickInfoText.setText(getString(R.string.player_you));
            }
            codeInfoText.setText("#" + clienteConexion.getUserId());
            if (clienteConexion.isConnected()) {
                nickBox.setVisibility(View.VISIBLE);
                connectingText.setVisibility(View.INVISIBLE);
                progressBox.setVisibility(View.VISIBLE);
                // The "..." suffix marks an active search.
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
        // A fresh start has no session. Both fields are cleared so onPause switches matchmaking
        // off instead of keeping an old session.
        currentSession = null;
        navigatedToPreview = false;
        applyBackgroundTheme();

         clienteConexion.attach(this);
   }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        adsHelper.resume(this);
        
        // Reset state
        navigatedToPreview = false;

         // A successful connect reports LOGGED, which starts the search in reactConnectionState.
         clienteConexion.connect();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        adsHelper.pause(this);
        // With no match yet, the search for this game mode is switched off. If a match exists but
        // we stayed here, its session is closed. After navigating to the preview, the session is
        // left open for that screen.
        if (currentSession == null) {
        	//El usuario se ha retirado de la búsqueda.
        	//El segundo parametro informa sobre el modo de juegos en el que está trabajando el usuario
        	
        		 clienteConexion.setMatchmaking(false, gameMode);
        // Dont remove match session if we navigate to preview 
        } else if (! navigatedToPreview) {
        	
        	 clienteConexion.closeSession(currentSession, false);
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
        
         clienteConexion.detach();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	
        adsHelper.destroy(this);
        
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
        
        AppSettings.getInstance(this).getThemeManager().applyTheme(this, null, container, textViews, true);
        
    }
    
    public void onFavoritesClick(View view) {
        
    	//Está definida ninguna persona como favoritos
        if (preferences.getFavoritesCount() == 0) {
            // With no favorites the toggle is refused, so favoritesOnly cannot be switched on here
            // with an empty list.
            Toast.makeText(this, R.string.favorites_no_favorites, Toast.LENGTH_LONG).show();
        } else {
            favoritesOnly = !favoritesOnly;
            updateStarButton();
            // The filter is sent again at once. null means no favorites filter.
            clienteConexion.setMatchmakingFiltered(true, gameMode, (favoritesOnly ? preferences.getFavorites() : null));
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
    
	// Avisos
	@Override
	public void reactConnectionState(ConnectionState estado) {
        switch (estado) {
        case LOGGED:
            // Every login starts the search again with the current filter.
            connInfoText.setText(R.string.online_connected);
         // Search for opponent
         clienteConexion.setMatchmakingFiltered(true, gameMode, (favoritesOnly ? preferences.getFavorites()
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
    // refreshInfo runs for every state, including those the switch ignores.
    refreshInfo();		
	}

	@Override
	public void reactStartError(ClientError error, String message) {
		refreshInfo();
        AppSettings.showError(this, error, message, clienteConexion, noticeView);	
	}

	@Override
	public void reactMatchFound(Session sesion) {
        preferences.markMatchStarted(this, 1);
        
        // Stored before navigating, so onPause sees a session.
        currentSession = sesion;
        
        //Sincronizar la comunicacion que todos los usuarios van a tener con el servidor
        currentSession.setSyncTime(currentSession.getSyncTime());
        
        // Match starting !!
        Intent intent = new Intent(this, NewOnlineMatchPreviewActivity.class);
        
        intent.putExtra("session", sesion.toString()); //quitar, no deberia ser necesario
        // The preview screen looks the session up by this id.
        intent.putExtra("sessionid",sesion.getId()); //identificador de la sesion
        intent.putExtra("force_favorites", favoritesOnly);
        intent.putExtra("gameMode", gameMode);
        // Search another is offered unless the search is favorites-only with fewer than two
        // favorites. For example, favorites-only with one favorite gives false.
        intent.putExtra("enable_search_other", !favoritesOnly || (favoritesOnly && preferences.getFavoritesCount() > 1));
        
        // Set before startActivity and finish, so the pause that follows keeps the session open.
        navigatedToPreview = true;
        
        startActivity(intent);
        finish();
	}

	@Override
	public void reactServerEvent(ServerEvent event) {
		
	}

	@Override
	public void reactMatchmakingStats(MatchmakingStats event) {
        // Stats with a zero total leave the previous text. The count shown follows the current
        // filter.
        if(event.totalCount>0) {
            if(favoritesOnly) {
                connInfoText.setText(String.format(getString(R.string.online_matchmaking_last_favorites_count_info), event.favoritesCount));
            } else {
                connInfoText.setText(String.format(getString(R.string.online_matchmaking_last_logged_count_info), event.loggedCount));
            }
        }
	}

	@Override
	public void reactRanking(String client, String skill, Map general, List ranking) {
		
	}
	
}
