/*
 * Runs one online match of a disc-dropping board game against a remote opponent, connecting the
 * shared backend client, a match session and a local GameState to the board and the player panel.
 * The session is looked up by the "sessionid" extra, and the activity finishes at once if none is
 * found. A TurnState field drives the screen through STARTING, LOCAL_TURN, SENDING_MOVE,
 * REMOTE_TURN and END_OF_GAME. Taps are accepted only on the local turn, remote moves arrive
 * through session callbacks, and a LOGGED connection event works out whose turn it is or resends a
 * pending move. The match ends by moving to matchmaking or a rematch preview, or by leaving the
 * session on back.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import analytics.PlayStats;
import analytics.StatsUpdater;
import dialogs.PlayerInfoPanel;
import dialogs.PlayerInfoPanel.TimeStatus;
import dialogs.PlayerClickListener;
import dialogs.ScoreOverlay;
import dialogs.NoticeDialog;
import com.syneza.veltetra.GameState.Player;
import com.syneza.veltetra.ui.BoardTheme.DiscOwner;
import com.syneza.veltetra.ui.board.FourBoardView;
import ads.ActivityHook;
import ads.NoOpActivityHook;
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
import java.util.Locale;
import java.util.Map;

public class NewOnlineGameActivity extends Activity implements
		ClientListener, MatchListener, FourBoardView.BoardListener,
		PlayerClickListener {

	/**
	 * Shared backend client from the application; this activity adds itself as a listener in
	 * onStart, calls connect in onResume and calls stop in onStop.
	 */
	Client onlineManager;
	/**
	 * Session for this match, found by the token in the "sessionid" extra; the session callbacks
	 * that act compare their session argument with this field and ignore events for any other
	 * session.
	 */
	MatchSession session;

	GameState gameState;
	FourBoardView boardView;
	private AppController settings;
	private PlayerInfoPanel bottomBox;
	private ScoreOverlay gameOverPanel;
	private NoticeDialog noticePanel;

	TextView infoText;
	private TextView connectionStatus;

	private ActivityHook adsHelper;

	private boolean initialized;
	/**
	 * Current phase of the match; changed only through setState, except when restoreState reads it
	 * back from a saved bundle.
	 */
	private TurnState turnState;

	private boolean leaving;
	private boolean matchmakingRedirected;
	/**
	 * Number of the last remote move accepted, so a second delivery of the same move number is not
	 * dropped onto the board twice.
	 */
	private int lastRemoteMoveNumber;

	private boolean resultRecorded;
	/**
	 * Times the warnings last fired, -1 before the first one; lastLocalWarning limits the
	 * move-fast toast to one every 30 seconds.
	 */
	private long lastRemoteWarning = -1;
	private long lastLocalWarning = -1;
	/**
	 * Local-clock start of the running turn, derived as now minus the elapsed time the server
	 * reports; -1 means unknown and hides the turn clock. lastLocalMoveTimestamp starts the
	 * opponent's turn and lastRemoteMoveTimestamp starts the local one.
	 */
	long lastLocalMoveTimestamp = -1;
	private long lastRemoteMoveTimestamp = -1;
	long remoteTurnStartMillis;
	/**
	 * Local time at which the last accepted remote move arrived; the back-key check measures the
	 * local turn from it.
	 */
	private long lastMoveReceivedMillis;
	private String gameMode = "";

	/**
	 * Running match score, passed between rematches in the "score" extra: index 0 counts local
	 * wins and index 1 remote wins.
	 */
	private int[] scores;
	/**
	 * Board side of each player; the player the session names as first mover is PLAYER_1.
	 */
	Player localPlayer;
	private Player remotePlayer;

	private Handler timerHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int rows;
		int columns;

		// This disables the screen saver
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Default volume controls to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.settings = AppController.getInstance(this);

		onlineManager = VelteTraApplication.getInstance().getBackend();
		initialized = false;
		matchmakingRedirected = false;
		Intent intent = getIntent();
		// Scores come from the previous game through onRematchReady; on a first match there are
		// none, so both start at zero.
		scores = intent.getIntArrayExtra("score");
		if (scores == null)
			scores = new int[] { 0, 0 };

		// Recupera la sesion desde el manager
		session = onlineManager.getSession(intent
				.getStringExtra("sessionid"));
		// The listener is attached only when the token resolved to a session.
		if (session != null)
			session.setListener(this);

		// I the session is abscent (for some reason) or the app has been
		// restarted close this activity
		if (session == null) {
			finish();
			return;
		}
		resultRecorded = false;
		gameMode = intent.getStringExtra("gameMode");
		if (gameMode == null)
			gameMode = "";
		// Fast modes fix the board size and ignore the rows and cols extras. Other modes read
		// those extras with a 6 by 7 default, so an empty mode with no extras gives 6 rows and 7
		// columns.
		if ("fast7x7".equals(gameMode)) { // Corregir para el caso del juego ultra
			rows = 7;
			columns = 7;
		} else if ("fast8x8".equals(gameMode)) {
			rows = 8;
			columns = 8;
		} else {
			rows = intent.getIntExtra("rows", 6);
			columns = intent.getIntExtra("cols", 7);
		}

		// Creamos nueva partida
		gameState = new GameState(rows, columns);
		// With a saved bundle, the recorded moves are replayed onto the new GameState instead of
		// starting an empty game.
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		else
			gameState.start();

		// If the remote player moves first, it takes PLAYER_1 and the local player takes PLAYER_2;
		// otherwise the sides are swapped.
		remotePlayer = (session.getFirstMoverId().equals(session.getRemoteId()) ? Player.PLAYER_1
				: Player.PLAYER_2);
		localPlayer = (session.getFirstMoverId().equals(session.getRemoteId()) ? Player.PLAYER_2
				: Player.PLAYER_1);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		settings.loadPreferences();

		// Generate the interface elements
		setupViews(preferences);

		// The tick handler is created last; onResume, which runs after onCreate, posts its first
		// message.
		timerHandler = new ClockHandler(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set the game in the proper state
		setState(TurnState.STARTING, null);

		// Set the listeners
		onlineManager.addListener(this);
		if (boardView != null)
			boardView.setListener(this);
	}

	@Override
	protected void onPause() {
		if (adsHelper != null)
			adsHelper.onPause(this);
		if (bottomBox != null)
			bottomBox.setListener(null);
		if (session != null)
			session.detachListener();
		// Tells the server this player is not ready while the screen is paused; the LOGGED branch
		// of onStateChanged sends ready again.
		onlineManager.sendReady(session, false);

		// Removes the pending tick so no clock message runs while paused; onResume posts it again.
		cancelTick();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adsHelper != null)
			adsHelper.onResume(this);
		if (bottomBox != null)
			bottomBox.setListener(this);
		if (boardView != null) {
			boardView.setAnimated(AppController.getInstance(this).isAnimationEnabled());
		}
		if (session != null)
			session.attachListener(this);
		// Reconnects to the backend; once logged in, onStateChanged sends ready and resyncs the
		// turn.
		onlineManager.connect();

		setupBackground();

		scheduleTick();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (boardView != null)
			boardView.setListener(null);
		if (boardView != null)
			boardView.resetBoard();

		// Stops the shared backend while the screen is hidden; onResume calls connect again.
		onlineManager.stop();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		if (adsHelper != null)
			adsHelper.onDestroy(this);
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the move string rather than the board, so restoreState can rebuild the position by
		// replaying it. The turn-clock starts and the turn phase are saved with it.
		outState.putString("moves", gameState.getMoves());
		outState.putInt("rows", gameState.getRows());
		outState.putInt("cols", gameState.getColumns());
		outState.putIntArray("score", scores);
		outState.putLong("lastRemoteMoveServerTimestamp",
				lastRemoteMoveTimestamp);
		outState.putLong("lastLocalMoveServerTimestamp", lastLocalMoveTimestamp);
		outState.putString("gameMode", gameMode);
		if (turnState != null)
			outState.putString("globalState", turnState.name());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	// Set the status variables from the bundle
	private void restoreState(Bundle savedInstanceState) {
		String currentMoves = savedInstanceState.getString("moves");
		int rows = savedInstanceState.getInt("rows");
		int cols = savedInstanceState.getInt("cols");
		if (rows == 0 || cols == 0) {
			rows = 6;
			cols = 7;
		}
		if (currentMoves != null)
			gameState.setup(rows, cols, currentMoves, 1, 0);
		scores = savedInstanceState.getIntArray("score");
		if (scores == null)
			scores = new int[] { 0, 0 };
		try {
			turnState = TurnState.valueOf(savedInstanceState
					.getString("globalState"));
		} catch (Exception ex) {
		}
		lastRemoteMoveTimestamp = savedInstanceState.getLong(
				"lastRemoteMoveServerTimestamp", -1);
		lastLocalMoveTimestamp = savedInstanceState.getLong(
				"lastLocalMoveServerTimestamp", -1);
		gameMode = savedInstanceState.getString("gameMode");
		if (gameMode == null)
			gameMode = "";
	}

	/**
	 * Configura los elementos de la ventana
	 * 
	 * @param preferences
	 *            preferencias actuales de usuario
	 */
	private void setupViews(SharedPreferences preferences) {
		// Builds the board, the ads hook, the text views and the player panel, binding the board
		// to gameState with this activity as its listener.
		setContentView(R.layout.new_generic_ingame);

		if (boardView != null)
			boardView.resetBoard();
		boardView = null;
		boardView = (FourBoardView) findViewById(R.id.boardView);
		boardView.setGameState(gameState);
		boardView.setListener(this);

		adsHelper = new NoOpActivityHook()
				.create(R.id.ads, this);
		// Ads stay hidden during play; only the END_OF_GAME branch of setState shows them.
		adsHelper.hide(); // Start with ads hidden

		infoText = (TextView) findViewById(R.id.info_text_area);
		connectionStatus = (TextView) findViewById(R.id.connectionStatus);
		bottomBox = new PlayerInfoPanel(
				findViewById(R.id.bottomBox));
		gameOverPanel = new ScoreOverlay(
				((ViewStub) findViewById(R.id.stub_gameover)).inflate());
		noticePanel = new NoticeDialog(
				((ViewStub) findViewById(R.id.stub_notice)).inflate());

		// Set player names
		bottomBox.setPlayer1Info(onlineManager.getPublicId(), session.getLocalPlayer().rating);
		bottomBox.setPlayer2Info(session.getRemoteId(), session.getRemoteId(), session.getRemotePlayer().rating);
		bottomBox.setFavorite(settings.hasEntry(session.getRemoteId()));
		if (settings.isAliasShown()) {
			bottomBox.setPlayer1Alias(onlineManager.getUsername());
			bottomBox.setPlayer2Alias(session.getAlternateName());
		} else {
			bottomBox.setPlayer1Alias(getString(R.string.player_you));
			bottomBox.setPlayer2Alias(getString(R.string.player_opponent));
		}

		// Set avatars
		bottomBox.setChipImages(settings.getThemeSettings().getDiscResource(
				localPlayer == Player.PLAYER_1 ? DiscOwner.DISC_PLAYER_1
						: DiscOwner.DISC_PLAYER_2), settings
				.getThemeSettings().getDiscResource(
						remotePlayer == Player.PLAYER_1 ? DiscOwner.DISC_PLAYER_1
								: DiscOwner.DISC_PLAYER_2));
		bottomBox.setScore(scores[0], scores[1]);
		bottomBox.show();

		// Asegura que se dibuja el tablero correcto
		boardView.postInvalidate();

		initialized = true;
	}

	// Estados posibles de la partida
	void setState(TurnState newState, TurnState fromState) {
		// Cambia de estado solo si está en el inicial o no está en final
		if ((fromState != null && fromState != turnState)
				|| turnState == TurnState.END_OF_GAME) {
			return;
		}

		// fromState makes a change conditional. onMoveAcknowledged passes SENDING_MOVE, so a
		// second acknowledgement arriving in REMOTE_TURN changes nothing. END_OF_GAME is never
		// left through this method.
		TurnState lastState = turnState;
		turnState = newState;

		switch (newState) {
		case STARTING:
			adsHelper.hide();
			infoText.setText(R.string.online_playing_pinging);
			infoText.setVisibility(View.VISIBLE);
			// The board is touchable in STARTING, but onColumnTapped drops a disc only in
			// LOCAL_TURN.
			boardView.setTouchable(true);
			break;

		case LOCAL_TURN:
			adsHelper.hide();
			infoText.setText(R.string.info_your_turn);
			infoText.setVisibility(View.VISIBLE);
			bottomBox.highlightLeftPlayer();
			// Desactiva o activa el boardView
			boardView.setTouchable(true);
			break;

		case SENDING_MOVE:
			adsHelper.hide();
			infoText.setText(R.string.online_sending_move_info);
			infoText.setVisibility(View.VISIBLE);
			bottomBox.resetHighlight();
			// Touch is off while the move is in flight; onMoveAcknowledged then moves the state on
			// to REMOTE_TURN.
			boardView.setTouchable(false);
			break;

		case REMOTE_TURN:
			adsHelper.hide();
			infoText.setText(R.string.online_opponent_generic_turn_info);
			infoText.setVisibility(View.VISIBLE);
			bottomBox.highlightRightPlayer();
			boardView.setTouchable(false);
			break;

		// End of game states
		case END_OF_GAME:
			adsHelper.show();
			noticePanel.dismiss();

			// See who is winner or if is a draw
			Player winner = gameState.getWinner();
			// The outcome is judged from gameState. registerEvent is guarded by resultRecorded,
			// while the stats record and the score increment run on each pass through this branch.
			if (winner == localPlayer) {
				if (!resultRecorded) {
					settings.registerEvent(this, 3);
					resultRecorded = true;
				}
				StatsUpdater.recordGameResult(
						getApplication(), 1,
						session.getToken(), 0, session.getRemoteId(),
						session.getAlternateName(),
						PlayStats.Outcome.WIN);
				scores[0]++;
			} else if (winner == remotePlayer) {
				if (!resultRecorded) {
					settings.registerEvent(this, 4);
					resultRecorded = true;
				}
				StatsUpdater.recordGameResult(
						getApplication(), 1,
						session.getToken(), 0, session.getRemoteId(),
						session.getAlternateName(),
						PlayStats.Outcome.LOSE);
				scores[1]++;
			} else {
				StatsUpdater.recordGameResult(
						getApplication(), 1,
						session.getToken(), 0, session.getRemoteId(),
						session.getAlternateName(),
						PlayStats.Outcome.DRAW);
			}

			// A rematch can only be offered while the session is still active; otherwise the retry
			// button shows the rejected label with no listener.
			gameOverPanel.setSuccessButton(getString(R.string.online_playing_search_button),
					R.drawable.winner_button, new SearchMatchListener(this), true);
			if (session.isActive())
				gameOverPanel
						.setRetryButton(getString(R.string.online_playing_rematch_button),
								R.drawable.translucent_yellow_button, true,
								new RematchListener(this), false);
			else
				gameOverPanel.setRetryButton(
						getString(R.string.online_playing_rematch_rejected), 0,
						false, null, true);
			bottomBox.setScore(scores[0], scores[1]);
			gameOverPanel.showWithAnimation(this, R.anim.winner_button);

			boardView.setTouchable(false);
			break;
		}
		// Redraws the board after every accepted change, whichever state was entered.
		boardView.postInvalidate();
	}

	/**
	 * Leaves the session before opening a new matchmaking screen with the same game mode. Unlike
	 * redirectToMatchmaking, it has no once-only guard and passes no initial message.
	 */
	final void returnToMatchmaking() {
		// Obliga a abandonar el juego al encontrar una nueva partida o salir al
		// menu principal
		onlineManager.leaveSession(session, true);
		Intent intent = new Intent(this,
				NewOnlineMatchmakingActivity.class);
		intent.putExtra("gameMode", gameMode);
		startActivity(intent);
		finish();
	}

	/**
	 * Replaces the retry button with the rejected label and no listener.
	 */
	@Override
	public void onDeactivated(MatchSession session) {
		if (session == this.session)
			gameOverPanel.setRetryButton(
					getString(R.string.online_playing_rematch_rejected), 0,
					false, null, true);
	}

	/**
	 * Shows the waiting label in place of the retry button, with no listener.
	 */
	@Override
	public void onCompleteRequested(MatchSession session) {
		if (session == this.session)
			gameOverPanel.setRetryButton(
					getString(R.string.online_playing_rematch_waiting), 0,
					false, null, true);
	}

	@Override
	public void onRematchReady(MatchSession oldSession,
			final MatchSession newSession) {
		// Only a rematch of this match is followed. The new session is registered with the client
		// so the next screen can look it up by the token passed as "sessionid", the running score
		// is passed on, and this screen finishes.
		if (oldSession == session) {
			onlineManager.addSession(newSession);

			Intent intent = new Intent(this,
					NewOnlineMatchPreviewActivity.class);
			intent.putExtra("session", newSession.toString());
			intent.putExtra("sessionid", newSession.getToken());
			intent.putExtra("gameMode", gameMode);
			if (scores != null)
				intent.putExtra("score", scores);
			leaving = true;
			startActivity(intent);
			finish();
		}
	}

	public void dropDisc(int column, final Runnable endCallback) {
		// Ignored once the game is no longer PLAYING. A full column only shows a toast and leaves
		// touch as it was; otherwise touch is turned off and DropDiscTask runs with endCallback.
		if (gameState.getStatus() == GameState.Status.PLAYING) {
			if (!gameState.canPlay(column))
				Toast.makeText(this,
						R.string.info_column_full,
						Toast.LENGTH_SHORT).show();
			else {
				// Construye el manager de la animación
				infoText.setVisibility(View.INVISIBLE);
				boardView.setTouchable(false);
				new DropDiscTask(this, column, endCallback)
						.execute(boardView);

			}
		}
	}

	private void setupBackground() {
		View background = findViewById(R.id.backgroundLayout);
		TextView[] textViews = new TextView[] { (TextView) findViewById(R.id.info_text_area) };
		AppController.getInstance(this).getThemeSettings()
				.applyTheme(this, boardView, background, textViews, false);
	}

	/**
	 * Redirige al activity con el fragment de espera de matchmaking
	 * 
	 * @param message
	 *            mensaje inicial a mostrar
	 */
	private void redirectToMatchmaking(String message) {
		// The flag makes repeated close events redirect only once. SINGLE_TOP reuses a matchmaking
		// screen already on top of the stack instead of starting another copy.
		if (!matchmakingRedirected) {
			matchmakingRedirected = true;
			leaving = true;
			Intent intent = new Intent(this, NewOnlineMatchmakingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("initial_message", message);
			intent.putExtra("gameMode", gameMode);
			startActivity(intent);
			finish();
		}
	}

	private int warningMillis(MatchSession session) {
		// Length of the warning window before the turn limit: 34% of the turn time, at least 3000
		// ms. For example, a 30000 ms turn gives 10200 ms, so the warning starts at 19800 ms; a
		// 6000 ms turn gives 2040 ms, which is raised to 3000.
		return Math.max((int) (session.getTurnTime() * 0.34f), 3000);
	}

	final void updateClock() {
		// Measures the running turn from the stored start of whichever side is to move, or -1 when
		// that start is unknown. For example, 75300 ms is shown as "1:15". The time is hidden once
		// the game is over or when the value is negative.
		long currentTime = -1;
		if (gameState.getCurrentPlayer() == localPlayer) {
			if (lastRemoteMoveTimestamp >= 0) {
				currentTime = System.currentTimeMillis()
						- lastRemoteMoveTimestamp;
			}
		} else if (gameState.getCurrentPlayer() == remotePlayer) {
			if (lastLocalMoveTimestamp >= 0) {
				currentTime = System.currentTimeMillis() - lastLocalMoveTimestamp;
			}
		}
		if (currentTime < 0)
			currentTime = -1;
		String timeText = (currentTime < 0 ? "" : String.format(Locale.US,
				"%d:%02d", (currentTime / 60000),
				((currentTime % 60000) / 1000)));
		TimeStatus state = TimeStatus.ONTIME;
		// TIMEOUT starts at the full turn time, and WARNING starts where the warning window
		// begins.
		if (currentTime >= session.getTurnTime())
			state = TimeStatus.TIMEOUT;
		else if (currentTime >= session.getTurnTime()
				- warningMillis(session))
			state = TimeStatus.WARNING;
		bottomBox.setTimeInfo(timeText, state, !gameState.isGameOver()
				&& currentTime >= 0);

		// The move-fast toast fires only while connected, with the game running and the session
		// not CLOSED, on the local turn once its warning window has begun, and at most once every
		// 30 seconds.
		if (session != null) {
			if (onlineManager.isConnected()
					&& !gameState.isGameOver()
					&& session.getState() != SessionStatus.CLOSED) {
				if (gameState.getCurrentPlayer() == localPlayer) {
					if ((lastRemoteMoveTimestamp >= 0)
							&& (System.currentTimeMillis()
									- lastRemoteMoveTimestamp >= (session
										.getTurnTime() - warningMillis(session)))
							&& (System.currentTimeMillis()
										- lastLocalWarning > 30000)) {
						lastLocalWarning = System.currentTimeMillis();
						Toast.makeText(this, R.string.online_timer_move_fast,
								Toast.LENGTH_SHORT).show();
					}
				} else if (gameState.getCurrentPlayer() == remotePlayer) {
					if ((lastLocalMoveTimestamp >= 0)
							&& System.currentTimeMillis()
									- lastLocalMoveTimestamp > session
									.getTurnTime() + 3000
							&& System.currentTimeMillis()
									- lastRemoteWarning > 30000) {
						lastRemoteWarning = System.currentTimeMillis();
					}
				}
			}
		}
	}

	void scheduleTick() {
		// Posts message 1 on timerHandler after 1000 ms; cancelTick removes every pending message
		// 1. Both do nothing before onCreate creates the handler.
		if (timerHandler != null)
			timerHandler
					.sendMessageDelayed(timerHandler.obtainMessage(1), 1000);
	}

	private void cancelTick() {
		if (timerHandler != null)
			timerHandler.removeMessages(1);
	}

	@Override
	public void onStateChanged(ConnectionState status) {
		switch (status) {
		// A disconnection only updates the display; the turn state is kept for the resync after
		// the next login.
		case DISCONNECTED:
			// Desabilita el estado de esperando a que cambie el otro jugador
			bottomBox.updatePlayer1Avatar(PlayerState.NOT_AVAILABLE);
			bottomBox.setOffline();
			if (turnState == TurnState.REMOTE_TURN)
				infoText.setVisibility(View.INVISIBLE);
			connectionStatus.setText(R.string.online_you_are_not_logged);
			connectionStatus.setVisibility(View.VISIBLE);
			connectionStatus.invalidate();

			break;

		case CONNECTING:
			connectionStatus.setText(R.string.online_reconnecting);
			connectionStatus.setVisibility(View.VISIBLE);
			connectionStatus.invalidate();

			break;

		// After login the player is marked ready again and the match resyncs. From STARTING, the
		// turn follows gameState's current player, and the last move is requested on the
		// opponent's turn. A move still in SENDING_MOVE is sent again with its move number, its
		// column and whether it won. On REMOTE_TURN, the last move is requested again.
		case LOGGED:
			bottomBox.updatePlayer1Avatar(PlayerState.READY_TO_PLAY);
			bottomBox.setOnline();
			if (turnState == TurnState.REMOTE_TURN)
				infoText.setVisibility(View.VISIBLE);
			onlineManager.sendReady(session, true);
			if (turnState == TurnState.STARTING) {
				if (gameState.getCurrentPlayer() == localPlayer) {
					setState(TurnState.LOCAL_TURN, TurnState.STARTING);
				} else if (gameState.getCurrentPlayer() == remotePlayer) {
					setState(TurnState.REMOTE_TURN, TurnState.STARTING);
					onlineManager.requestLastMove(session);
				}
			} else if (turnState == TurnState.SENDING_MOVE) {
				onlineManager.sendMove(
						session,
						gameState.getMoveCount(), gameState.getLastMove()
								+ "",
						gameState.getWinner() == localPlayer);
			} else if (turnState == TurnState.REMOTE_TURN) {
				onlineManager.requestLastMove(session);
			}
			connectionStatus.setText(R.string.online_connected);
			connectionStatus.setVisibility(View.INVISIBLE);
			connectionStatus.invalidate();
			break;

		}
	}

	@Override
	public void onLoginResult(LoginResult kind, String description) {
		// Every login result marks the local avatar as QUIT and is shown through AppController
		// with the notice panel.
		bottomBox.updatePlayer1Avatar(PlayerState.QUIT);
		AppController.showConnectionError(this, kind, description,
				onlineManager, noticePanel);
	}

	@Override
	public void onInvite(MatchSession oldSession) {
	}

	@Override
	public void onClosed(MatchSession session,
			SessionStatus newState) {
		if (session != this.session)
			return;
		// Only a close before the game finished matters. If the session is inactive and at most
		// one move has been played, the player goes back to matchmaking. If the session is
		// inactive later in the game, a notice shows the local close reason as its title and the
		// remote reason as its text, each falling back to a default string when empty. An active
		// session shows nothing.
		if (newState == SessionStatus.CLOSED
				&& gameState.getStatus() != GameState.Status.FINISHED) {

			if (!this.session.isActive() && gameState.getMoveCount() <= 1)
				redirectToMatchmaking(getString(R.string.online_matchmaking_cannot_start_match));
			else if (!this.session.isActive()) {
				if (boardView != null) {
					boardView.setTouchable(false);
				}
				noticePanel.dismiss();
				String title = this.session.getLocalCloseReason().length() == 0 ? getString(R.string.online_playing_close_title)
						: this.session.getLocalCloseReason();
				String desc = this.session.getRemoteCloseReason().length() == 0 ? getString(R.string.online_playing_close_desc)
						: this.session.getRemoteCloseReason();
				noticePanel
						.show(
								title,
								desc,
								getString(R.string.online_search_again_button),
								null, new SearchAgainListener(this), null);
			}
		}
	}

	@Override
	public void onColumnTapped(int column) {
		// Taps outside LOCAL_TURN are ignored, so no move can be made while a move is being sent
		// or the opponent is playing.
		if (turnState == TurnState.LOCAL_TURN) {
			dropDisc(column, new LocalMoveCallback(this, column));
		}

	}

	@Override
	public void onBoardReady() {
	}

	@Override
	public void onAnimationDone() {
	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRemoteMove(MatchSession session,
			String playerId, int gameNumber, String move,
			long usedTimeMillis) {
		if (this.session != session)
			return;

		// If move is being received
		try {
			int column = Integer.parseInt(move);
			// Only the next move is accepted: with 4 moves on the board only number 5 passes, and
			// the second check drops a repeated delivery of number 5. The used time becomes a
			// local turn start, so the local clock begins at what the server has already counted;
			// a negative value leaves it unknown. A move string that is not a number is ignored.
			if (gameNumber != gameState.getMoveCount() + 1) {
				// Ignore the move
			} else if (gameNumber != lastRemoteMoveNumber) {
				lastRemoteMoveNumber = gameNumber;
				lastMoveReceivedMillis = System.currentTimeMillis();
				lastRemoteMoveTimestamp = usedTimeMillis < 0 ? -1
						: System.currentTimeMillis() - (usedTimeMillis);

				dropDisc(column, new RemoteMoveCallback(this, column));
			}
		} catch (NumberFormatException ex) {

		}

	}

	@Override
	public void onMoveAcknowledged(MatchSession session,
			int gameNumber, long timestamp) {
		if (this.session != session)
			return;
		// The acknowledgement must match the move count, which is the local move just made; its
		// timestamp becomes the start of the opponent's turn in local time.
		if (gameNumber != gameState.getMoveCount())
			return;

		lastLocalMoveTimestamp = timestamp < 0 ? -1
				: System.currentTimeMillis() - timestamp;

		// Only change if current state is sending move
		setState(TurnState.REMOTE_TURN,
				TurnState.SENDING_MOVE);
	}

	@Override
	public void onStateChanged(
			MatchSession session,
			String playerId, PlayerState newDisplayStatus, QuitReason reason,
			long usedTimeMillis) {
		if (this.session != session)
			return;
		// Status events about the local player are skipped; only the opponent's avatar is updated.
		if (playerId.equals(onlineManager.getPublicId()))
			return; // Ignore it if event if from myself

		bottomBox.updatePlayer2Avatar(newDisplayStatus);
		if (newDisplayStatus == PlayerState.QUIT
				&& reason != QuitReason.STARTING_REMATCH) {
			// We have opponent leaving the game
		}
	}

	@Override
	public void onRematchStarted(MatchSession session) {
		if (this.session == session)
			gameOverPanel.setRetryButton(
					getString(R.string.online_playing_rematch_accept),
					R.drawable.winner_button, true,
					new AcceptRematchListener(this), true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After the first move of an ongoing game that is still being played, pressing back
			// within the turn time asks for confirmation and consumes the key. The elapsed time
			// runs from the last received remote move on the local turn, or from
			// remoteTurnStartMillis on the remote turn. For example, with a 30000 ms turn, a press
			// 12 s in shows the dialog, while a press 35 s in leaves at once.
			if (gameState.getMoveCount() > 1
					&& session.getState() == SessionStatus.ONGOING
					&& gameState.getStatus() == GameState.Status.PLAYING) {
				long currentTime = 0;
				if (gameState.getCurrentPlayer() == localPlayer) {
					currentTime = System.currentTimeMillis()
							- lastMoveReceivedMillis;
				} else if (gameState.getCurrentPlayer() == remotePlayer) {
					currentTime = System.currentTimeMillis()
							- remoteTurnStartMillis;
				}
				if (session != null && currentTime < session.getTurnTime()) {
					// We have an OK cancel notice must be confirmed
					noticePanel.dismiss();
					noticePanel
							.show(getString(R.string.online_quitter_notice_title),
									getString(R.string.online_quitter_notice_text),
									getString(R.string.online_quitter_keep),
									getString(R.string.online_quitter_quit),
									new KeepPlayingListener(this),
									new QuitMatchListener(this));
					return true;
				}
			}
			// Leave match automatically
			onlineManager.leaveSession(session, true);

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPlayerClicked(String name) {
		// Toggles the favorite. insertEntry returning false shows the failure toast and leaves the
		// star unchanged.
		if (settings.hasEntry(name)) {
			settings.deleteEntry(name);
			bottomBox.setFavorite(false);
			Toast.makeText(
					this,
					R.string.remove_favorite_success,
					Toast.LENGTH_SHORT).show();
		} else if (session != null
				&& settings.insertEntry(name,
						session.getAlternateName())) {
			// The success text includes the number of favorite slots still left.
			String text = String.format(
					getString(R.string.add_favorite_success),
					settings.remainingSlots());
			bottomBox.setFavorite(true);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(
					this,
					R.string.add_favorite_failed,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Ranking, room, favorites, leaderboard, ratings and statistics callbacks have empty bodies,
	 * so this screen ignores those events.
	 */
	@Override
	public void onRanking(String responseType, String responseInfo,
			Map session, List playerList) {
	}

	@Override
	public void onNextSession(MatchSession newSession) {
		// A rematch that the server starts as a next game (qnext) names the old session as its
		// previous session.
		onRematchReady(onlineManager.getSession(newSession.getPreviousSessionId()), newSession);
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
	public void onStatistics(Statistics stats) {
	}

	@Override
	public void onGameRatings(List<GameRating> ratings) {
	}
}
