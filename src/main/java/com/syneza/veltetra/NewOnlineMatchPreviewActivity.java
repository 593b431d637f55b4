/*
 * Shows a short pre-game screen for a matched online session before play begins. onCreate looks
 * the session up by the "sessionid" extra, orders the two players so the first mover is always
 * player 1, and queues a timed series of handler messages. setupViews binds and fills the layout,
 * and it runs again from onStart and on configuration changes. Two paths lead to
 * NewOnlineMatchmakingActivity through startMatchmaking: the player's tap on the search button, or
 * the session closing remotely while this screen listens. The leavingForNextScreen flag is set
 * before those exits and cleared in onStart, and it decides whether onPause and onStop give up the
 * session.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.BoardTheme.DiscOwner;
import app.client.Client;
import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import app.client.ClientListener;
import app.client.GameRating;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.MatchSession.PlayerState;
import app.client.MatchSession.QuitReason;
import app.client.MatchSession.SessionStatus;
import app.client.Rating;
import app.client.Statistics;
import app.client.UserProfile;
import message.ChatMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NewOnlineMatchPreviewActivity extends Activity implements ClientListener, MatchListener {
    
    /**
     * Disc artwork from the current theme settings, read in onCreate and used by setupViews to
     * draw each player's piece.
     */
    private BoardTheme discImages;
    
    private AppController preferences;
    
    /**
     * Rebound on every setupViews call; startMatchmaking hides it once a search is under way.
     */
    Button searchAgainButton;
    private TextView startingCounterText;
    private TextView startingInfoText;
    
    private ProgressDialog progressDialog;
    
    /**
     * Seconds left as shown by updateCountdownText; resetCountdown sets it to 5, and a value of
     * zero or less switches the label to the starting-match text.
     */
    int countdown;
    
    // Handler
    private Handler handler;
    
    /**
     * searchStarted guards startMatchmaking, so only one matchmaking screen is launched even if a
     * tap and a remote close both arrive. While leavingForNextScreen is true (matchmaking or the
     * game is opening), onPause and onStop leave the session alone. onStart sets it back to false.
     */
    private boolean searchStarted;
    boolean leavingForNextScreen;
    
    private boolean forceFavorites;
    private boolean enableSearchOther;
    
    // Player names and levels
    private String player1Code;
    private String player2Code;
    private String player1Level;
    private String player2Level;
    
    /**
     * Two-element series score from the "score" extra; a missing extra becomes {0, 0}, and any
     * nonzero entry makes the rematch label visible.
     */
    int score[];

    /**
     * An empty string means the default mode, the only mode in which the search-another button can
     * appear.
     */
    String gameMode = "";

    // Matchmaking player and local player
    private String currentId;
    private String otherId;
    
    /**
     * Shared client from the application; this activity registers itself as a listener in onStart
     * and calls stop on it in onStop.
     */
    private Client clienteConexion;
    /**
     * Looked up by token in onCreate; when the lookup finds nothing it stays null and the activity
     * finishes at once.
     */
    MatchSession session;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Client singleton
        clienteConexion = VelteTraApplication.getInstance().getBackend();
        
        // Ajustes
        preferences = AppController.getInstance(this);
        
        // Leer los datos que vienen como extras: la informacion de la partida
        // que se va a comenzar
        Intent intent = getIntent();
        
        // The token is the value NewOnlineMatchmakingActivity stores from MatchSession.getToken
        // when the invite arrives.
        String sSession = intent.getStringExtra("sessionid");
        session = clienteConexion.getSession(sSession);
        
        gameMode = intent.getStringExtra("gameMode");
        if (gameMode == null) {
            gameMode = "";
        }
        
        // enable_search_other defaults to true when the extra is absent, so the search button
        // shows unless the caller turns it off.
        forceFavorites = intent.getBooleanExtra("force_favorites", false);
        enableSearchOther = intent.getBooleanExtra("enable_search_other", true);
        
        score = intent.getIntArrayExtra("score");
        if (score == null) {
            score = new int[2];
            score[0] = 0;
            score[1] = 0;
        }
        
        searchStarted = false;
        // Without a session there is nothing to preview, so the rest of setup, including the
        // handler and the dialog, is skipped.
        if (session == null) {
            
            finish();
        } else {
            
            // Registers this activity for onClosed, which turns a remote close into a new search.
            session.setListener(this);
            
            // Player 1 is the current, player 2 is the opponent
            currentId = session.getFirstMoverId();
            // The first mover becomes player 1 and the other side player 2. For example, when the
            // remote player moves first, otherId is the local public id, player1Code is the remote
            // alias and player2Code is the local username; when the local player moves first,
            // every choice flips.
            otherId = currentId.equals(session.getRemoteId()) ? clienteConexion.getPublicId() : session
                    .getRemoteId();
            player1Code = currentId.equals(session.getRemoteId()) ? session.getRemoteAlias() : clienteConexion
                    .getUsername();
            player2Code = currentId.equals(session.getRemoteId()) ? clienteConexion.getUsername() : session
                    .getRemoteAlias();
            
            // Ratings follow the same ordering, so each level label sits under the matching
            // player.
            String player1Points = currentId.equals(session.getRemoteId()) ? session.getRemotePlayer().rating : session
                    .getLocalPlayer().rating;
            String player2Points = currentId.equals(session.getRemoteId()) ? session.getLocalPlayer().rating : session
                    .getRemotePlayer().rating;
            
            // An empty rating yields an empty label instead of a formatted string with no number
            // in it.
            player1Level = player1Points.length() > 0 ? String.format(
                    getString(R.string.online_skill_level_string), player1Points)
                    : "";
            player2Level = player2Points.length() > 0 ? String.format(
                    getString(R.string.online_skill_level_string), player2Points)
                    : "";
            
            // Preferencias
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            preferences.loadPreferences();
            
            discImages = preferences.getThemeSettings();
            
            // Created before setupViews, which calls hide on it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            
            progressDialog.setTitle("");
            OnCancelListener cancelListener = new CountdownCancelListener(
                    NewOnlineMatchPreviewActivity.this);
            progressDialog.setOnCancelListener(cancelListener);
            
            // The handler must exist before resetCountdown and scheduleCountdown, which both clear
            // or post messages on it.
            handler = new CountdownHandler(
                    NewOnlineMatchPreviewActivity.this, this);
            
            setupViews();    
            
            // resetCountdown touches the counter text views, so it runs only after setupViews has
            // bound them.
            resetCountdown();
            scheduleCountdown();
        }
    }
    
    /**
     * Sets up the views to looks
     */
    private void setupViews() {
        Resources res = getResources();
        
        // Each call replaces the whole view tree, so every view field is looked up again below.
        setContentView(R.layout.new_match_preview);
        
        // "Find another opponent button"
        searchAgainButton = (Button) findViewById(R.id.search_again_button);
        
        // Starting counter TextView
        startingCounterText = (TextView) findViewById(R.id.starting_counter_text);
        
        // Starting info TextView
        startingInfoText = (TextView) findViewById(R.id.starting_info_text);
        
        // Player 1 and 2 pieces
        ImageView player1Piece = (ImageView) findViewById(R.id.player1_piece);
        ImageView player2Piece = (ImageView) findViewById(R.id.player2_piece);
        
        // Piece Size
        int pieceSize = 120;
        // Before layout a view reports a width of 0, so right after setContentView the default of
        // 120 pixels is used.
        if (player1Piece.getWidth() > 0) {
            pieceSize = player1Piece.getWidth();
        }
        
        player1Piece.setImageBitmap(discImages.loadDiscBitmap(res,
                DiscOwner.DISC_PLAYER_1, pieceSize));
        player2Piece.setImageBitmap(discImages.loadDiscBitmap(res,
                DiscOwner.DISC_PLAYER_2, pieceSize));
        
        // Player 1 and 2 name, code and level
        TextView player1Name = (TextView) findViewById(R.id.player1_name);
        TextView player2Name = (TextView) findViewById(R.id.player2_name);
        
        TextView player1CodeText = (TextView) findViewById(R.id.player1_code);
        TextView player2CodeText = (TextView) findViewById(R.id.player2_code);
        
        TextView player1LevelText = (TextView) findViewById(R.id.player1_level);
        TextView player2LevelText = (TextView) findViewById(R.id.player2_level);
        
        configureSearchButton(searchAgainButton);
        updateCountdownText();
        progressDialog.hide();
        
        // The name labels show the public ids prefixed with "#"; player 1 is always the first
        // mover.
        player1Name.setText("#" + currentId);
        player2Name.setText("#" + otherId);
        
        // With aliases hidden, each code label says "you" or "opponent" by comparing that player's
        // id with the session's local id.
        if (preferences.isAliasShown()) {
            player1CodeText.setText(player1Code);
            player2CodeText.setText(player2Code);
        } else {
            player1CodeText.setText((currentId.equals(session.getLocalId()) ? getString(R.string.player_you) : getString(R.string.player_opponent)));
            player2CodeText.setText((otherId.equals(session.getLocalId()) ? getString(R.string.player_you) : getString(R.string.player_opponent)));
        }
        
        player1LevelText.setText(player1Level);
        player2LevelText.setText(player2Level);
        
        View rematchText = findViewById(R.id.rematchTextView);
        
        // A rematch is recognised by a nonzero score: {0, 0} hides the label, while {2, 1} shows
        // it.
        if (score == null || (score[0] == 0 && score[1] == 0)) {
            // Hide rematchtext
            rematchText.setVisibility(View.INVISIBLE);
        } else {
            // Show rematchtext
            rematchText.setVisibility(View.VISIBLE);
        }
        
        applyBackgroundTheme();
    }
    
    private void configureSearchButton(Button button) {
        // Only the default mode offers the button, and then only when enableSearchOther is set;
        // any named mode hides it.
        if ("".equals(gameMode)) {
            button.setText(R.string.online_search_again_button);
            button.setEnabled(true);
            button.setVisibility(enableSearchOther ? View.VISIBLE : View.INVISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        
        button.invalidate();
    }
    
    /**
     * The text passed in becomes the matchmaking screen's initial progress message. Setting
     * leavingForNextScreen before finish keeps onPause and onStop from leaving the session on the
     * way out.
     */
    private void startMatchmaking(final String initialMessage) {
        // Start matchmaking if was no started before
        if (! searchStarted) {
            searchStarted = true;
            leavingForNextScreen = true;
            
            searchAgainButton.setVisibility(View.INVISIBLE);
            // Sets countdown back to 5, hides both counter labels and drops queued message 2
            // entries.
            resetCountdown();
            
            Intent i = new Intent(this, NewOnlineMatchmakingActivity.class);
            // SINGLE_TOP reuses a matchmaking instance already at the top of the stack instead of
            // stacking another one.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("initial_message", initialMessage);
            i.putExtra("force_favorites", forceFavorites);
            i.putExtra("gameMode", gameMode);
            startActivity(i);
            // This screen is finished, so Back does not return to a preview whose session is gone.
            finish();
        }
    }
    
    /**
     * Click handler for the search-another button; queued countdown messages are removed first so
     * none is handled after the session is left.
     */
    public void onSearchAnother(View v) {
        // Stop handler processing
        cancelCountdown();
        
         // Our own close is no opponent's rejection: the close event is not wanted here.
         session.detachListener();
         clienteConexion.leaveSession(session, true);
        
        // Opens matchmaking with the rejecting-match text as its first message.
        startMatchmaking(getString(R.string.online_matchmaking_rejecting_match));
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Returning to this screen makes it the holder of the session again, so leaving it by
        // other means later gives the match up.
        leavingForNextScreen = false;
         clienteConexion.addListener(this);
         // Each connect here is paired with the stop call in onStop.
         clienteConexion.connect();
         // Views are rebuilt on each start from the current field values.
         setupViews();

    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            // Paired with detachListener in onPause, so session events reach this screen only
            // while it is in the foreground.
            session.attachListener(this);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (session != null) {
            session.detachListener();
        }
        
        // Leaving this screen other than toward matchmaking or the game gives up the match. onStop
        // repeats the same check.
        if (!leavingForNextScreen && session != null) {
            clienteConexion.leaveSession(session, false);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!leavingForNextScreen && session != null) {
            clienteConexion.leaveSession(session, false);
        }
        
         // stop is called on every stop, including when the screen moves on to matchmaking.
         clienteConexion.stop();
        
        // Removes both message kinds, so no countdown step is handled while the screen is not
        // visible.
        cancelCountdown();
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
        setupViews();
    }
    
    /**
     * Posts message 2 six times, immediately and then at 1, 2, 3, 4 and 5 seconds, and message 1
     * once at 5.5 seconds, half a second after the last message 2. cancelCountdown removes both
     * kinds.
     */
    private void scheduleCountdown() {
        handler.sendMessageDelayed(handler.obtainMessage(1), 5500);

    	handler.sendMessage(handler.obtainMessage(2));
        handler.sendMessageDelayed(handler.obtainMessage(2), 1000); // 5 4
        handler.sendMessageDelayed(handler.obtainMessage(2), 2000); // 3
        handler.sendMessageDelayed(handler.obtainMessage(2), 3000); // 2
        handler.sendMessageDelayed(handler.obtainMessage(2), 4000); // 1
        handler.sendMessageDelayed(handler.obtainMessage(2), 5000); // to
                                                                    // starting
                                                                    // match
    }
    
    /**
     * handler is null when onCreate finished early without a session, and onStop still reaches
     * this method in that case.
     */
    private void cancelCountdown() {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }
    
    /**
     * Update TextView according to counts
     */
    final void updateCountdownText() {
        // With countdown 3 the counter shows the formatted value 3 and is made visible; at 0 or
        // below it is hidden and the info line switches to the starting-match text.
        if (countdown <= 0) {
            startingInfoText
                    .setText(R.string.online_matchmaking_starting_match);
            startingCounterText.setVisibility(View.INVISIBLE);
        } else {
            startingInfoText.setText(R.string.online_matchmaking_starting_text);
            startingCounterText.setText(String.format(
                    getString(R.string.online_matchmaking_starting), countdown));
            startingCounterText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reset countdown
     */
    final void resetCountdown() {
        // Also hides both labels, so the counter stays hidden until updateCountdownText shows it
        // again.
        countdown = 5;
        startingCounterText.setVisibility(View.INVISIBLE);
        startingInfoText.setVisibility(View.INVISIBLE);
        handler.removeMessages(2);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado =  true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // CLEAR_TOP returns to an existing main screen and closes the activities above it;
            // finish closes this one as well.
            Intent intent = new Intent(this, CuatroEnLinea.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;

        default:
            resultado = super.onOptionsItemSelected(item);
            break;

        }
        return resultado;
    }
    
    /**
     * Apply current theme background to matchmaking
     */
    private void applyBackgroundTheme() {
        
        View container = findViewById(R.id.backgroundLayout);

        // Every text view on this screen is passed to applyTheme together with the root layout, so
        // the theme styles them in one call.
        TextView[] textViews = new TextView[] {
                (TextView) findViewById(R.id.rematchTextView),
                
                // STARTING
                (TextView) findViewById(R.id.starting_counter_text),
                (TextView) findViewById(R.id.starting_info_text),

                // VS text
                (TextView) findViewById(R.id.vs_text),

                // Player 1
                (TextView) findViewById(R.id.player1_name),
                (TextView) findViewById(R.id.player1_code),
                (TextView) findViewById(R.id.player1_level),
                
                // Player 2
                (TextView) findViewById(R.id.player2_name),
                (TextView) findViewById(R.id.player2_code),
                (TextView) findViewById(R.id.player2_level),
        };
        
        AppController.getInstance(this).getThemeSettings().applyTheme(this, null, container, textViews, true);
    }
    
	/**
	 * The connection callbacks and the other session callbacks are ignored on this screen; only
	 * onClosed acts.
	 */
	@Override
	public void onStateChanged(ConnectionState estado) {
		
	}

	@Override
	public void onLoginResult(LoginResult error, String message) {
		
	}

	@Override
	public void onInvite(MatchSession sesion) {
		
	}

	@Override
	public void onClosed(MatchSession sesion, SessionStatus reason) {
		// Compared by reference against the session found in onCreate, so closes of other sessions
		// are ignored.
		if (session == sesion) {
            // Only the CLOSED state starts a new search; any other state leaves the countdown
            // running.
            switch (sesion.getState()) {
            case CLOSED:
                cancelCountdown();
            	//Informar al usuario de que el otro jugador no quiere empezar
               	startMatchmaking(getString(R.string.online_matchmaking_rejected_match));
               break;
            default:
                break;
            }
        }
	}

	@Override
	public void onRemoteMove(MatchSession sesion, String from, int type, String message,
			long timestamp) {
		
	}

	@Override
	public void onMoveAcknowledged(MatchSession sesion, int move, long timestamp) {
		
	}

	@Override
	public void onDeactivated(MatchSession sesion) {
		
	}

	@Override
	public void onStateChanged(MatchSession sesion, String remoteId, PlayerState remoteState,
			QuitReason localState, long timestamp) {
		
	}

	@Override
	public void onCompleteRequested(MatchSession sesion) {
		
	}

	@Override
	public void onRematchReady(MatchSession sessionOld, MatchSession sessionNew) {
		
	}

	@Override
	public void onRematchStarted(MatchSession sesion) {
		
	}

	@Override
	public void onStatistics(Statistics stats) {
		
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
