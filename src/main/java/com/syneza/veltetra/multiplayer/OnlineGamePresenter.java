/*
 * Runs one online match of a disc-dropping board game between the local player and a remote
 * opponent, sitting between a match service, its MatchSession and an OnlineGameFragment view.
 * Column taps from the view become local moves that are animated, applied to the board and then
 * sent through the service. Remote moves, acknowledgements, connection changes and session events
 * arrive through the public callbacks and advance a MatchState machine, and each real state change
 * redraws the view through updateView. currentGame holds the board and per-round bookkeeping,
 * while previousGame keeps the last round so late events can still be matched as the next round
 * starts. saveState and restore round-trip the session token, moves, counters and state through a
 * Bundle, and refreshClock is meant to be called repeatedly to drive timers, the next-round
 * countdown and slow-move warnings.
 */
package com.syneza.veltetra.multiplayer;

import android.os.Bundle;
import android.widget.Toast;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;

import analytics.PlayStats;
import analytics.StatsUpdater;
import app.client.Client;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.MatchSession.PlayerState;
import app.client.MatchSession.QuitReason;
import app.client.MatchSession.SessionStatus;
import dialogs.PlayerInfoPanel.TimeStatus;

public class OnlineGamePresenter implements OnlineGameFragment.ColumnListener {

    private final Client matchService;
    /**
     * Stays null until attachView, so most callbacks return early before a fragment is attached.
     */
    private OnlineGameFragment view;

    /**
     * Rebuilds a presenter from a saved Bundle and returns null when there is no Bundle, no saved
     * session id, or the service no longer knows that session; null means nothing could be
     * restored.
     */
    public static OnlineGamePresenter restore(MatchListener listener, OnlineGameView navigator, Client service, Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            return null;
        }

        String tokenizedSession = savedInstanceState.getString("sessionid");
        if( tokenizedSession==null ){
            return null;
        }
        
        MatchSession session = service.getSession(tokenizedSession);

        if (session == null) {
            return null;
        }

        // The listener is attached before the presenter is built, so the restored session reports
        // its events to it again.
        session.attachListener(listener);

        return new OnlineGamePresenter(navigator, service, session, savedInstanceState);

    }

    public OnlineGamePresenter( OnlineGameView navigator, Client velteTraService, MatchSession match ){
        this( navigator, velteTraService, match, null );
    }

    /**
     * startRound must run before restoreState, because restoreState writes into the currentGame
     * that startRound creates.
     */
    private OnlineGamePresenter(OnlineGameView navigator, Client velteTraService, MatchSession match, Bundle savedInstanceState) {

        this.navigator = navigator;
        this.matchService = velteTraService;

        // Because state is already INITIALIZING, the setState call inside startRound(match, true)
        // sees no change and skips the redraw.
        state = MatchState.INITIALIZING;
        startRound(match, true);

		if( savedInstanceState!=null ){
			restoreState( savedInstanceState );
		}

		isPrivate = false;

		// Non-competitive matches in a room are private. This flag is passed to
		// navigator.setInteractive.
		if( !match.isCompetitive() && (match.getRoom()!=null && match.getRoom().length()>0) ){
		    isPrivate = true;
		}
	}

	/**
	 * Restores what saveState wrote; moves are replayed onto the fresh board and the counters
	 * replace the startRound defaults.
	 */
	private void restoreState( Bundle state ){
		String moves;
		int rows, cols;

		moves = state.getString("moves");
		
		rows = state.getInt("rows");
		cols = state.getInt("cols");
		// Bundle.getInt returns 0 for a missing key, so a missing size falls back to 6 rows by 7
		// columns.
		if( rows==0 || cols==0 ){
			rows = 6;
			cols = 7;
		}
		
		// Without saved moves the board keeps the initial moves that startRound set up.
		if( moves!=null ){
			currentGame.board.setup( rows, cols, moves, 1, 0 );
		}

		// The -1 defaults mean no move time is known, the same value the GameState constructor
		// uses.
		currentGame.remoteMoveTimestamp = state.getLong("lastRemoteMoveServerTimestamp", -1);
		currentGame.localMoveTimestamp = state.getLong("lastLocalMoveServerTimestamp", -1);
		currentGame.processedMoveCount = state.getInt("lastMoveCountProcessed", 0);

		// restore only gets here when a session id was saved, and saveState always writes
		// globalState next to it.
		this.state = MatchState.valueOf( state.getString("globalState") );

	}
	
	/**
	 * Redraws only when the state really changes, so repeating a state does not reset the view's
	 * widgets again.
	 */
	private void setState(MatchState state) {
		if( this.state!=state ){
			this.state = state;
			updateView();
		}
	}

	/**
	 * Per-round bookkeeping: one board, the colors of each side, and counters that drop duplicate
	 * move events.
	 */
	private class GameState {
		GameState() {
			processedMoveCount = 0;
			lastWarningAt = -1;
			localMoveTimestamp = remoteMoveTimestamp = -1;
		}

		MatchSession match;
		com.syneza.veltetra.GameState board;
		com.syneza.veltetra.GameState.Player localColor;
		com.syneza.veltetra.GameState.Player remoteColor;
        /**
         * Wall-clock milliseconds of the last local send and remote receipt; sentAt feeds
         * needsQuitConfirmation.
         */
        long sentAt;
        long receivedAt;

		/**
		 * Move count of the last acknowledged or received move; an event with the same count is
		 * treated as a repeat and ignored.
		 */
		int processedMoveCount;
		/**
		 * Wall-clock time of the last slow-move toast; -1 lets the first warning fire right away.
		 */
		long lastWarningAt;
		/**
		 * Estimated wall-clock times of the last remote and local moves, computed as now minus the
		 * reported delay; -1 means unknown.
		 */
		long remoteMoveTimestamp;
		long localMoveTimestamp;
	}

	public static enum MatchState {
		INITIALIZING,
		LOCAL_TURN,
		SENDING_MOVE,
		REMOTE_TURN,
		END_OF_GAMES,
		END_OF_ROUND,
		INITIALIZING_NEXT_ROUND, ABORTED
	}

	private final OnlineGameView navigator;
	private OnlineGamePresenter.MatchState state;
	private boolean isPrivate;

	private GameState currentGame;
	/**
	 * Only consulted by findGame while the state is INITIALIZING_NEXT_ROUND.
	 */
	private GameState previousGame;

	/**
	 * Each state sets touchability, info text and highlights; every state but ABORTED passes
	 * isPrivate to navigator.setInteractive, while ABORTED forces true.
	 */
	private void updateView(){
		if( view==null ){
			return;
		}
		
		switch( state ){
			case LOCAL_TURN:
				navigator.setInteractive(isPrivate);
				view.setTouchable(true);
				view.getGameOverView().reset();
				view.hideNextRound();
				view.getInfoText().setText( R.string.info_your_turn );
				view.getBottomBox().highlightLeftPlayer();
				break;
		
			case REMOTE_TURN:
                navigator.setInteractive(isPrivate);
				view.setTouchable(false);
				view.getGameOverView().reset();
				view.hideNextRound();
				view.getInfoText().setText( R.string.online_opponent_generic_turn_info );
				view.getBottomBox().highlightRightPlayer();
				break;
				
			case SENDING_MOVE:
                navigator.setInteractive(isPrivate);
				view.setTouchable(false);
				view.getInfoText().setText( R.string.online_sending_move_info );
				view.getBottomBox().resetHighlight();
				break;
				
			case INITIALIZING:
                navigator.setInteractive(isPrivate);
				view.setTouchable(false);
				view.getInfoText().setText( R.string.online_playing_pinging );
				view.getGameOverView().reset();
				view.hideNextRound();
				break;
				
			// The search button sends the navigator back to search in the same room and then
			// leaves the session; a rematch button is offered only while the match is still
			// active.
			case END_OF_GAMES:
                view.getInfoText().setText( R.string.online_finished_info );
				view.setTouchable(false);
				view.getGameOverView().setSuccessButton( VelteTraApplication.getInstance().getString(R.string.online_playing_search_button), R.drawable.winner_button, new Runnable() {
					@Override
					public void run() {
						navigator.searchAgain( currentGame.match.getRoom() );
                        matchService.leaveSession(currentGame.match, true);
					}
				}, true );
				if( currentGame.match.isActive() ) {
					view.getGameOverView().setRetryButton(VelteTraApplication.getInstance().getString(R.string.online_playing_rematch_button), R.drawable.translucent_yellow_button, true, new Runnable() {
						@Override
						public void run() {
							OnlineGamePresenter.this.matchService.requestRematch(currentGame.match);
						}
					}, false);
				}
				else{
					view.getGameOverView().showRetryButton(VelteTraApplication.getInstance().getString(R.string.online_playing_rematch_rejected));
				}
				view.getGameOverView().showWithAnimation(VelteTraApplication.getInstance(), R.anim.winner_button);
				break;
				
			// Only touch is disabled here, so the info text from the previous state stays on
			// screen.
			case END_OF_ROUND:
				view.setTouchable(false);
				break;
				
			case INITIALIZING_NEXT_ROUND:
				navigator.setInteractive(isPrivate);
				view.setTouchable(false);
				updateCountdown();
				view.getGameOverView().reset();
				view.getInfoText().setText( R.string.online_playing_setting_next_match );
				break;
				
			case ABORTED:
				navigator.setInteractive(true);
                view.getInfoText().setText( R.string.online_canceled_info );
				view.setTouchable(false);
				view.hideNextRound();
			
				break;
		
			default:
		}
	}

	/**
	 * Updates only connection widgets; a missing view makes it a no-op.
	 */
	private void onConnectionStateChanged(Client.ConnectionState state) {
		if (view == null) {
			return;
		}

		switch(state) {
			case CONNECTING:
                view.setConnectionStatus(R.string.online_reconnecting, true);
                break;
			case DISCONNECTED:
			    view.getBottomBox().updatePlayer1Avatar(PlayerState.NOT_AVAILABLE);
				view.getBottomBox().setOffline();
                view.setConnectionStatus(R.string.online_you_are_not_logged, true);
				// During the opponent's turn the turn message is cleared; no other state changes
				// the info text here.
				switch( this.state ){
					case REMOTE_TURN:
						view.getInfoText().setText("");
                    default:
				}
				break;

			case LOGGED:
                view.getBottomBox().updatePlayer1Avatar(PlayerState.READY_TO_PLAY);
				view.getBottomBox().setOnline();
                view.setConnectionStatus(R.string.online_connected, false);
                break;

			default:
		}
	}

	/**
	 * Shows the next-round banner from the session's remaining timeout; a negative timeout leaves
	 * the banner unchanged.
	 */
	private void updateCountdown(){
		long remainingTimeout = currentGame.match.getRemainingTimeout();
		long remainingSeconds;
		String msg;
		
		remainingSeconds = remainingTimeout / 1000;
		
		if( remainingTimeout<0 ){
			return;
		}
		
		// Example: 4500 ms gives 4 s, which is at most 6, so the time text is formatted with 3;
		// 1999 ms gives 1 s and shows the end text; 7 s or more shows a begin text, using the
		// second-round text when getRound() is 1.
		if( remainingSeconds<=1 ){
			msg = VelteTraApplication.getInstance().getString(R.string.mugs_next_round_countdown_end);
		}
		else if( remainingSeconds<=6 ){
			msg = String.format( VelteTraApplication.getInstance().getString(R.string.mugs_next_round_countdown_time), remainingSeconds - 1 );
		}
		else {
			if( currentGame.match.getRound() == 1 ){
				msg = VelteTraApplication.getInstance().getString(R.string.mugs_next_round_countdown_begin_second);
			}
			else {
				msg = VelteTraApplication.getInstance().getString(R.string.mugs_next_round_countdown_begin);
			}
		}

		view.showNextRound(msg);
	}

	/**
	 * The round-count check reads currentGame while the scores come from the given game, which can
	 * be previousGame.
	 */
	private void updateScores( GameState game ){
		if( view==null ){
			return;
		}

		// Single-round matches show wins; otherwise the values from getLocalRoundsWon and
		// getRemoteRoundsWon are shown.
		if( currentGame.match.getMaxRounds() == 1 ) {
			view.getBottomBox().setScore( game.match.getLocalWins(), game.match.getRemoteWins() );
		}
		else {
			view.getBottomBox().setScore( game.match.getLocalRoundsWon(), game.match.getRemoteRoundsWon() );
		}
	}

	/**
	 * A warning window of 34% of the turn time, never below 3000 ms: a 30000 ms turn gives 10200,
	 * and a 5000 ms turn gives 1700, which is raised to 3000.
	 */
	private int computeWarningThreshold( MatchSession match ){
		return Math.max( (int)(match.getTurnTime() * 0.34f), 3000 );
	}
	
	/**
	 * Runs after every applied move, local once acknowledged or remote once animated, and either
	 * ends the round or passes the turn.
	 */
	private void onGameUpdated( GameState game ){

		if( game.board.getStatus()== com.syneza.veltetra.GameState.Status.FINISHED ){

			// A finished previousGame still records its result and score but must not change the
			// state of the round already under way.
			if( game==currentGame ){
				setState(game.match.isFinalRound() ? MatchState.END_OF_GAMES : MatchState.END_OF_ROUND);
			}

			com.syneza.veltetra.GameState.Player winner = game.board.getWinner();

			if( winner==game.localColor ){
				VelteTraApplication.getInstance().getGameServices().playSound( 3 );
                StatsUpdater.recordGameResult( VelteTraApplication.getInstance(), 1, game.match.getToken(), 0, game.match.getRemoteId(), game.match.getRemoteAlias(), PlayStats.Outcome.WIN );
				game.match.onLocalRoundWon();
				updateScores(game);
			}
			else if( winner==game.remoteColor ){
				VelteTraApplication.getInstance().getGameServices().playSound( 4 );
                StatsUpdater.recordGameResult( VelteTraApplication.getInstance(), 1, game.match.getToken(), 0, game.match.getRemoteId(), game.match.getRemoteAlias(), PlayStats.Outcome.LOSE );
				game.match.onRemoteRoundWon();
				updateScores(game);
			}
			else {
                StatsUpdater.recordGameResult( VelteTraApplication.getInstance(), 1, game.match.getToken(), 0, game.match.getRemoteId(), game.match.getRemoteAlias(), PlayStats.Outcome.DRAW );
			}
		}
		else {
			// Any state other than REMOTE_TURN becomes REMOTE_TURN, so an acknowledged local move
			// moves SENDING_MOVE on to REMOTE_TURN.
			setState(state == MatchState.REMOTE_TURN ? MatchState.LOCAL_TURN : MatchState.REMOTE_TURN);
		}
	}

	/**
	 * Formats milliseconds as minutes and seconds, so 125400 gives "2:05"; a negative value
	 * returns the default when one is given.
	 */
	private static String formatTime( long t, String defaultTime ){
		if( t<0 && defaultTime!=null ){
			return defaultTime;
		}

		return String.format( "%d:%02d", t/60000, (t%60000)/1000 );
	}

	/**
	 * Matches an event to a round by session identity, reaching back to previousGame only during
	 * the next-round wait; any other session yields null and callers drop the event.
	 */
	private GameState findGame( MatchSession match ){
		if( currentGame.match==match ){
			return currentGame;
		}
		else if( state==MatchState.INITIALIZING_NEXT_ROUND && previousGame!=null && previousGame.match==match ){
			return previousGame;
		}

		return null;
	}

	/**
	 * Used whenever an incoming move does not fit the local board.
	 */
	private void resync( GameState game ){
		matchService.reportBadState(game.match);
	}
	
	/**
	 * Shifts the current round into previousGame and builds a fresh board from the session's
	 * settings and initial moves.
	 */
	void startRound( MatchSession match, boolean firstRound ){
		previousGame = currentGame;
		currentGame = new GameState();
		currentGame.match = match;
		currentGame.board = new com.syneza.veltetra.GameState( match.getSettings().getRows(), match.getSettings().getCols() );
		currentGame.board.setup(match.getSettings().getRows(), match.getSettings().getCols(), match.getInitialMoves(), 1, 0);
		// Initial moves count as processed so later events are compared against them.
		currentGame.processedMoveCount = currentGame.board.getMoveCount();
		// The first mover plays PLAYER_1, so the remote side is PLAYER_1 exactly when its id
		// equals the first mover's id and the local side takes the other color.
		currentGame.remoteColor = currentGame.match.getFirstMoverId().equals( currentGame.match.getRemoteId() ) ? com.syneza.veltetra.GameState.Player.PLAYER_1 : com.syneza.veltetra.GameState.Player.PLAYER_2;
		currentGame.localColor = currentGame.match.getFirstMoverId().equals( currentGame.match.getRemoteId() ) ? com.syneza.veltetra.GameState.Player.PLAYER_2 : com.syneza.veltetra.GameState.Player.PLAYER_1;

		setState( firstRound ? MatchState.INITIALIZING : MatchState.INITIALIZING_NEXT_ROUND );
	}
	
	public MatchSession getMatch() {
		return currentGame.match;
	}

	/**
	 * Redraws right after attaching because setState changes made while view was null skipped
	 * updateView.
	 */
	public void attachView( OnlineGameFragment fragment ){
		view = fragment;

		fragment.setGameState( currentGame.board );
		fragment.setColumnListener( this );

		updateView();
	}
	
	public boolean canContinue(){
		// Blocked only while waiting for the next round, except in the first round of a rematch.
		return state!=MatchState.INITIALIZING_NEXT_ROUND || currentGame.match.isRematchFirstRound();
	}
	
	/**
	 * Taps count only in LOCAL_TURN, and a full column shows a toast instead of a move.
	 */
	@Override
	public void onColumnSelected(final int column) {
		if( state!=MatchState.LOCAL_TURN ){
			return;
		}

		if( !currentGame.board.canPlay(column) ){
			Toast.makeText( VelteTraApplication.getInstance(), R.string.info_column_full, Toast.LENGTH_SHORT).show();
			return;
		}

		// The move is applied and sent only after the drop animation ends; SENDING_MOVE then
		// blocks further taps until the acknowledgement arrives.
		view.dropDisc( column, new Runnable() {
			@Override
			public void run() {

				currentGame.board.play(column);
				view.invalidateBoard();

				setState(MatchState.SENDING_MOVE);
				// Cleared so refreshClock does not time the local side from an older
				// acknowledgement.
				currentGame.localMoveTimestamp = -1;
				// sentAt is the reference for needsQuitConfirmation. It stays 0 until the first local
				// move of the round.
				currentGame.sentAt = System.currentTimeMillis();
				// Sends the new move count, the column as text and whether this move made the
				// local side win.
				matchService.sendMove(currentGame.match, currentGame.board.getMoveCount(), ""+currentGame.board.getLastMove(), currentGame.board.getWinner() == currentGame.localColor);

			}
		});
	}

	public boolean isLocalFirstPlayer(){
		return currentGame.localColor == com.syneza.veltetra.GameState.Player.PLAYER_1;
	}

	/**
	 * Reads the board's current player, not the MatchState, so it also answers while initializing.
	 */
	public boolean isLocalTurn(){
		return currentGame.localColor == currentGame.board.getCurrentPlayer();
	}

	/**
	 * Returns true when leaving now should be confirmed: always on the local turn of a started,
	 * ongoing round, and on the remote turn only while the opponent's time has not yet run out.
	 */
	public boolean needsQuitConfirmation(){

		final long now;
		final long timeoutRef;
		
		// Matches that set isPrivate in the constructor are left without a confirmation.
		if( !currentGame.match.isCompetitive() && (currentGame.match.getRoom()!=null && currentGame.match.getRoom().length()>0) ){
		    return false;
		}
		
		int startMoveCount;
		
		// Rejectable matches need two more moves before they count as started, so 0 initial moves
		// gives a start at 2.
		startMoveCount = currentGame.match.mayReject() ? currentGame.match.getInitialMoveCount()+2 : currentGame.match.getInitialMoveCount();

		// Only a started and ongoing match is checked
		if( !(currentGame.board.getMoveCount()>=startMoveCount && currentGame.match.getState()==SessionStatus.ONGOING && currentGame.board.getStatus()==com.syneza.veltetra.GameState.Status.PLAYING) ){
			return false;
		}

		if( currentGame.board.getCurrentPlayer()!=currentGame.localColor ){
			if( currentGame.match.hasTimeLimits() ){
				// True until the opponent's clock is more than 1000 ms past zero.
				return currentGame.match.getRemoteRemainingTime( true ) > -1000;
			}

			// Measures from sentAt once a local move was sent, or when the move count differs from
			// getInitialMoveCount. Otherwise it measures from the match start time plus timeout.
			timeoutRef = currentGame.sentAt > 0 || currentGame.board.getMoveCount()!=currentGame.match.getInitialMoveCount() ? currentGame.sentAt : currentGame.match.getStartTime() + currentGame.match.getTimeout();
			now = System.currentTimeMillis();

			// Example: with a 30000 ms turn and sentAt 10000 ms ago, 10000 < 30000 gives true.
			return now - timeoutRef < currentGame.match.getTurnTime();
		
		}

		return true;
	
	}
												
	/**
	 * Accepts an acknowledgement only when its count equals the board's count, meaning the local
	 * move is already applied, and that count was not processed yet.
	 */
	public void onMoveAcknowledged( MatchSession match, int movesPerformed, long moveSentAgo ){
		GameState game = findGame(match);
		
		if( game==null ){
			return;
		}
		
		if( movesPerformed!=game.board.getMoveCount() || movesPerformed==game.processedMoveCount ){
			return;
		}

		game.processedMoveCount = movesPerformed;
		// A delay of 200 ms stores now minus 200; a negative delay stores -1 for unknown.
		game.localMoveTimestamp = moveSentAgo>=0 ? System.currentTimeMillis() - moveSentAgo : -1;

		onGameUpdated(game);
		
	}
	
	/**
	 * Applies a remote move only if it is exactly the next move: with 5 moves on the board the
	 * event must report 6, and a second event reporting 6 is dropped.
	 */
	public void onRemoteMove( final MatchSession match, String from, int movesPerformed, String lastMove, long moveSentAgo ){
		if( view==null ){
			return;
		}
				
		final GameState game = findGame(match);
		int colIndex;
		
		if( game==null ){
			return;	
		}
				
		try {
			// Events with an empty sender are ignored.
			if( "".equals(from) ){
				return;
			}
			
			// A non-numeric column throws NumberFormatException, which is caught below and asks
			// for a resync.
			colIndex = Integer.parseInt(lastMove);
			
			if( movesPerformed!=game.board.getMoveCount() + 1 || movesPerformed==game.processedMoveCount ){
				return;
			}
			
			if( !game.board.canPlay(colIndex) ){
				resync(game);
				return;
			}
			
			// If the fragment shows another board, the move is dropped without being marked
			// processed.
			if( !view.isCurrentGame(game.board) ){
				return;
			}

			// Marked processed before the animation, so repeats arriving during the drop are
			// ignored.
			game.processedMoveCount = movesPerformed;
			game.receivedAt = System.currentTimeMillis();
			game.remoteMoveTimestamp = moveSentAgo >= 0 ? System.currentTimeMillis() - moveSentAgo : -1;

			// Delays over 3000 ms are shown in whole seconds, and the long toast is used once the
			// delay exceeds the turn time.
			if (moveSentAgo > 3000) {
				String message = String.format(VelteTraApplication.getInstance().getString(R.string.mugs_opponent_moved_disconnected), moveSentAgo / 1000);
				Toast.makeText(VelteTraApplication.getInstance(), message, moveSentAgo <= match.getTurnTime() ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}

			view.dropDisc( colIndex, new Runnable() {
				@Override
				public void run() {
					game.board.play(colIndex);
					if( view!=null ){
						view.invalidateBoard();
					}
					onGameUpdated(game);
				}
			});
			
			
		}
		catch( IndexOutOfBoundsException | NumberFormatException e ){
			resync(game);
		}

	}
	
	/**
	 * On login the state leaves initialization based on whose turn the board shows, and then
	 * whatever the current exchange needs is asked for again.
	 */
	public void onServiceStateChanged( Client.ConnectionState state ){
		switch( state ){
			case LOGGED:
				
				if( this.state==MatchState.INITIALIZING || this.state==MatchState.INITIALIZING_NEXT_ROUND ){
					setState( isLocalTurn() ? MatchState.LOCAL_TURN : MatchState.REMOTE_TURN );
				}

				// Resends using the board's current count and last move, the same values
				// onColumnSelected sent.
				if( this.state==MatchState.SENDING_MOVE ){
					// Send the pending move again
					matchService.sendMove( currentGame.match, currentGame.board.getMoveCount(), ""+currentGame.board.getLastMove(), currentGame.board.getWinner() == currentGame.localColor );
				}
				else if( this.state==MatchState.REMOTE_TURN ){
					matchService.requestLastMove(currentGame.match);
				}
				else if( this.state==MatchState.INITIALIZING_NEXT_ROUND && previousGame!=null && !previousGame.board.isGameOver() ){
					matchService.requestLastMove( previousGame.match );	
				}
				
				if( this.state==MatchState.END_OF_GAMES ){
					matchService.requestLastMove( currentGame.match );
				}				

			// Every state, LOGGED or not, falls through to the connection widgets below.
			default:
		}
		
		onConnectionStateChanged(state);
	}
	
	/**
	 * Ignores events for other sessions and events about the local player's own public id.
	 */
	public void onOpponentStatusChanged( MatchSession session, String playerToken, PlayerState playerState, QuitReason reason, long remainingTimeout ){
		if( currentGame.match!=session || playerToken.equals(matchService.getPublicId()) ){
			return;
		}
		
		if( view==null ){
			return;
		}

		view.getBottomBox().updatePlayer2Avatar(playerState);
	}

	/**
	 * Replaces the retry button with disabled rejected text; the navigator becomes interactive
	 * only once all games are over.
	 */
	public void onRematchRejected(MatchSession match) {
		if (match != currentGame.match || view == null) {
			return;
		}

		view.getGameOverView().setRetryButton(VelteTraApplication.getInstance().getString(R.string.online_playing_rematch_rejected), 0, false, null, true);

		if (state == MatchState.END_OF_GAMES) {
			this.navigator.setInteractive(true);
		}
	}

	/**
	 * The retry button now accepts the opponent's offer by calling requestRematch.
	 */
	public void onRematchAccepted(MatchSession match) {
		if (currentGame.match != match || view == null) {
			return;
		}

		view.getGameOverView().setRetryButton(VelteTraApplication.getInstance().getString(R.string.online_playing_rematch_accept), R.drawable.winner_button, true, new Runnable() {
			@Override
			public void run() {
                matchService.requestRematch(currentGame.match);
			}
		}, true);

	}

	public void onRematchWaiting( MatchSession match ){
		if( match!=currentGame.match || view==null ){
			return;
		}

		view.getGameOverView().setRetryButton(VelteTraApplication.getInstance().getString(R.string.online_playing_rematch_waiting), 0, false, null, true);
	}

	/**
	 * Keys must match the ones restoreState reads; the view is redrawn after saving.
	 */
	protected void saveState( Bundle state ){
		state.putString("sessionid", currentGame.match.getToken() );
		state.putString("moves", currentGame.board.getMoves() );
		
		state.putInt("rows", currentGame.board.getRows() );
		state.putInt("cols", currentGame.board.getColumns() );

		state.putLong("lastRemoteMoveServerTimestamp", currentGame.remoteMoveTimestamp);
		state.putLong("lastLocalMoveServerTimestamp", currentGame.localMoveTimestamp);
		state.putInt("lastMoveCountProcessed", currentGame.processedMoveCount);

		state.putString( "globalState", this.state.name() );

		updateView();
	}
	
	/**
	 * The parameter state shadows the field; this.state is the MatchState.
	 */
	public void onMatchClosed(MatchSession match, MatchSession.SessionStatus state) {

		if( match!=currentGame.match ){
			return;
		}

		// Only a CLOSED session aborts, and only when the match had not already ended or been
		// aborted.
		if( state == SessionStatus.CLOSED && this.state!=MatchState.END_OF_GAMES && this.state!=MatchState.ABORTED ){

			setState(MatchState.ABORTED);

			if( currentGame.match.mayReject() ){
				// A host whose rejectable match closed near the start returns to status instead of the
				// opponent screen.
				if( currentGame.match.isHost() && currentGame.board.getMoveCount()<=currentGame.match.getInitialMoveCount()+1 && currentGame.match.getRemainingTimeout()>-5000 ){
					navigator.searchAgain(currentGame.match.getRoom());
					Toast.makeText( VelteTraApplication.getInstance(), R.string.online_matchmaking_cannot_start_match, Toast.LENGTH_SHORT ).show();
					return;
				}
			}

			if( currentGame.match.isHost() ) {
				navigator.showMatchClosed(currentGame.match);
			}
		}

	}
	
	/**
	 * Skips drawing when there is no view or the session is closed, and does nothing while
	 * initializing, after the last game or after an abort.
	 */
	public void refreshClock() {
		if (view == null || currentGame.match==null ||
				currentGame.match.getState() == SessionStatus.CLOSED ){
			return;
		}

		String playerTimeLeft, opponentTimeLeft;
		TimeStatus playerTimeStatus, opponentTimeStatus;
		boolean showMovePending;

		if( this.state==MatchState.INITIALIZING || this.state==MatchState.END_OF_GAMES || this.state==MatchState.ABORTED ){
			return;
		}
		else if( this.state==MatchState.INITIALIZING_NEXT_ROUND ){
			updateCountdown();
			// Once less than 100 ms remain before the next round, the navigator is asked to open
			// it.
			if( currentGame.match.getRemainingTimeout()<100 ){
				navigator.openGame(currentGame.match);
			}
		}
		else {
			showMovePending = true;

			long last;
			long timeSpent = 0;

			if( currentGame.match.hasTimeLimits() ){

				long remainingTime = currentGame.match.getRemainingTime(isLocalTurn());
				long remoteRemainingTime = currentGame.match.getRemoteRemainingTime( !isLocalTurn() );

				playerTimeLeft = formatTime(remainingTime, "0:00");
				opponentTimeLeft = formatTime(remoteRemainingTime, "0:00");

				// Warning at or below 15% of the turn time, so a 20000 ms turn warns from 3000 ms
				// left; only the side whose turn it is keeps a running status.
				playerTimeStatus = remainingTime <= currentGame.match.getTurnTime() * 0.15f ? TimeStatus.WARNING : TimeStatus.ONTIME;
				opponentTimeStatus = remoteRemainingTime <= currentGame.match.getTurnTime() * 0.15f ? TimeStatus.WARNING : TimeStatus.ONTIME;

				if (isLocalTurn()) {
					opponentTimeStatus = TimeStatus.NOT_RUNNING;
				} else {
					playerTimeStatus = TimeStatus.NOT_RUNNING;
				}

				view.getBottomBox().setTimes( playerTimeLeft, playerTimeStatus, opponentTimeLeft, opponentTimeStatus, true );

			}
			else {

				// Measures from the other side's last move: the remote move time on the local turn
				// or while sending, the local move time on the remote turn, now when both are
				// known (0 elapsed), else the match start plus its timeout.
				if( (isLocalTurn() || state == MatchState.SENDING_MOVE) && currentGame.remoteMoveTimestamp >= 0 ) {
					last = currentGame.remoteMoveTimestamp;
				} else if( !isLocalTurn() && currentGame.localMoveTimestamp >= 0 ) {
					last = currentGame.localMoveTimestamp;
				} else if (currentGame.remoteMoveTimestamp >= 0 && currentGame.localMoveTimestamp >= 0 ){
					last = System.currentTimeMillis();
				} else {
					last = currentGame.match.getStartTime() + currentGame.match.getTimeout();
				}

				timeSpent = System.currentTimeMillis() - last;

				playerTimeLeft = formatTime(timeSpent, "");

				playerTimeStatus = TimeStatus.ONTIME;

				// With a 30000 ms turn: warning from 19800 ms, TIMEOUT from 30000 and NOT_SYNCED
				// from 33000.
				if( timeSpent >= currentGame.match.getTurnTime() + 3000 ){
					playerTimeStatus = TimeStatus.NOT_SYNCED;
				}
				else if( timeSpent >= currentGame.match.getTurnTime() ){
					playerTimeStatus = TimeStatus.TIMEOUT;
				}
				else if( timeSpent >= currentGame.match.getTurnTime() - computeWarningThreshold(currentGame.match) ){
					playerTimeStatus = TimeStatus.WARNING;
				}

				if( !isLocalTurn() ){
					playerTimeStatus = TimeStatus.NOT_RUNNING;
				}

				// A negative elapsed time means the reference lies in the future, so no pending
				// move is shown.
				if( currentGame.board.isGameOver() || timeSpent < 0 ) {
					showMovePending = false;
				}

				view.getBottomBox().setTimeInfo( playerTimeLeft, playerTimeStatus, showMovePending );

			}

			if( !matchService.isConnected() ){
				return;
			}

			if( currentGame.board.isGameOver() || currentGame.match.getState()==SessionStatus.CLOSED ){
				return;
			}
			
			if( currentGame.board.getCurrentPlayer()==currentGame.localColor ){
				// Toasts on the local turn inside the warning window, at most once every 9000 ms.
				if( !currentGame.match.hasTimeLimits() && timeSpent >= currentGame.match.getTurnTime() - computeWarningThreshold( currentGame.match ) && System.currentTimeMillis() - currentGame.lastWarningAt > 9000 ){
					currentGame.lastWarningAt = System.currentTimeMillis();
					Toast.makeText( VelteTraApplication.getInstance(), R.string.online_timer_move_fast, Toast.LENGTH_SHORT ).show();
					return;
				}
			}
		}
	}
	
}
