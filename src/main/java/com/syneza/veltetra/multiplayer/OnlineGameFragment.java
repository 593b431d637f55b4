/*
 * Runs the screen for one online match. createView builds the board, the player panel, the
 * game-over overlay and the next-round banner once and keeps them. A controller then pushes data
 * in through the setters and bindGameUpdate, and board taps flow out through onColumnTapped to the
 * ColumnListener. A disc drop goes in through dropDisc, which locks touch and parks a callback
 * that onAnimationDone runs when the board reports the animation finished. Most methods use the
 * view fields without a null check, so createView must run before them.
 */
package com.syneza.veltetra.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.GameState;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.board.FourBoardView;

import dialogs.PlayerClickListener;
import dialogs.PlayerInfoPanel;
import dialogs.ScoreOverlay;
import screens.OnlinePage;

public class OnlineGameFragment extends OnlinePage implements FourBoardView.BoardListener {

    /**
     * Fetched from the application when the fragment is built; used for the disc theme in
     * bindGameUpdate and for the ready sound.
     */
    private final AppController appController;
    private View rootView;
    private FourBoardView boardView;
    private PlayerInfoPanel bottomBox;
    private ScoreOverlay gameOverView;
    private GameState gameState;
    private TextView infoText;
    private ColumnListener columnListener;
    private TextView connectionStatusText;
    private View nextRoundContainer;
    private TextView nextRoundText;
    /**
     * Holds the callback from the latest dropDisc; a second drop before the first animation ends
     * replaces it, so only the newer callback runs.
     */
    private Runnable pendingAction;

    public OnlineGameFragment() {
        this.appController = VelteTraApplication.getInstance().getGameServices();
    }

    // Runs the action queued by dropDisc once, after the drop animation ends.
    @Override
    public void onAnimationDone() {
        if (this.pendingAction != null) {
            Runnable action = this.pendingAction;
            // Cleared before running, so an action that itself calls dropDisc keeps its new
            // callback instead of having it wiped afterwards.
            this.pendingAction = null;
            action.run();
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public View createView(Context context) {
        // Builds the views only on the first call; later calls return the same root and ignore the
        // passed context.
        if (this.rootView == null) {
            rootView = View.inflate(context, R.layout.mu_online_ingame, null);
            boardView = rootView.findViewById(R.id.boardView);
            boardView.setListener(this);
            infoText = rootView.findViewById(R.id.info_text_area);
            connectionStatusText = rootView.findViewById(R.id.connectionStatus);
            bottomBox = new PlayerInfoPanel(rootView.findViewById(R.id.bottomBox));
            ViewStub gameOverViewStub = rootView.findViewById(R.id.stub_gameover);
            // The stub is inflated at once, so the overlay exists from the start and can be reset
            // by bindGameUpdate before any game ends.
            View gameOverLayout = gameOverViewStub.inflate();
            gameOverView = new ScoreOverlay(gameOverLayout);
            nextRoundContainer = rootView.findViewById(R.id.nextRoundContainer);
            nextRoundText = rootView.findViewById(R.id.nextRoundText);
            nextRoundContainer.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public void attachToHost(Activity context, BoardTheme theme, View backgroundLayout) {
        // Reads the info text view from rootView, so createView must have run first; only that one
        // text view is themed.
        TextView tvInfo = rootView.findViewById(R.id.info_text_area);
        theme.applyTheme(context, null, backgroundLayout, new TextView[]{tvInfo}, false);
    }

    public void dropDisc(int slot, Runnable onAnimationDone) {
        // The callback is stored before the drop starts, so it is already in place when the board
        // reports the animation done. If boardView is null, no animation starts and the callback
        // stays pending.
        this.pendingAction = onAnimationDone;
        infoText.setText("");
        if (this.boardView != null) {
            // Touch is turned off during the drop; nothing here turns it back on, so the caller
            // must re-enable it through setTouchable.
            this.boardView.setTouchable(false);
            this.boardView.dropDisc(slot, false);
        }
    }

    public ScoreOverlay getGameOverView() {
        return gameOverView;
    }

    public PlayerInfoPanel getBottomBox() {
        return bottomBox;
    }

    public TextView getInfoText() {
        return infoText;
    }

    public void hideNextRound() {
        nextRoundContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onColumnTapped(int column) {
        // Relies on setColumnListener having been called before the first tap.
        columnListener.onColumnSelected(column);
    }

    /**
     * Fills the player panel from one update and clears the info text and the game-over overlay,
     * which readies the screen for a new round.
     */
    public void bindGameUpdate(GameUpdate update) {
        // Player 1 is always the local user, labelled as "you". The opponent's second line is
        // their alias only when aliases are shown, otherwise the generic opponent string.
        bottomBox.setPlayer1Info(update.localId, update.localRating);
        if (update.aliasShown) {
            bottomBox.setPlayer2Info(update.remoteId, update.remoteName, update.remoteRating);
        }
        else {
            bottomBox.setPlayer2Info(update.remoteId, rootView.getContext().getString(R.string.player_opponent), update.remoteRating);
        }
        bottomBox.setFavorite(update.favorite);
        bottomBox.setPlayer1Alias(rootView.getContext().getString(R.string.player_you));
        bottomBox.setPlayer2Alias("");
        var theme = appController.getThemeSettings();
        // The local player gets the first player's disc only when moving first. A first-moving
        // local player gets DISC_PLAYER_1 and the opponent DISC_PLAYER_2; otherwise the two swap.
        // The panel's first chip therefore always matches the local player's discs.
        var discPlayer1 = update.isFirstPlayer ? BoardTheme.DiscOwner.DISC_PLAYER_1 : BoardTheme.DiscOwner.DISC_PLAYER_2;
        var discPlayer2 = update.isFirstPlayer ? BoardTheme.DiscOwner.DISC_PLAYER_2 : BoardTheme.DiscOwner.DISC_PLAYER_1;
        bottomBox.setChipImages(theme.getDiscResource(discPlayer1), theme.getDiscResource(discPlayer2));
        bottomBox.setScore(update.localScore, update.remoteScore);
        bottomBox.show();
        infoText.setText("");
        gameOverView.reset();

        // A game with time limits shows a NOT_SYNCED time status; otherwise the time row is hidden
        // entirely.
        if (update.timeLimited) {
            bottomBox.setTimeInfo("", PlayerInfoPanel.TimeStatus.NOT_SYNCED, false);
        }
        else {
            bottomBox.setTimesVisible(false);
        }
        // The skills (both ratings) show only in ranked games.
        bottomBox.setSkillsVisible(update.ranked);

        // Asks the board to redraw on the next animation frame so it matches the new round.
        boardView.postInvalidateOnAnimation();
    }

    public boolean isCurrentGame(GameState gameState) {
        // This compares identity, not equality, so only the exact instance passed to setGameState
        // matches.
        return this.gameState == gameState;
    }

    public void invalidateBoard() {
        this.boardView.postInvalidateOnAnimation();
    }

    public void setColumnListener(ColumnListener columnListener) {
        this.columnListener = columnListener;
    }

    public void setConnectionStatus(int stringId, boolean visible) {
        // stringId is a string resource id. INVISIBLE hides the text but keeps its layout space,
        // so the view around it does not shift.
        connectionStatusText.setText(stringId);
        connectionStatusText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        connectionStatusText.invalidate();
    }

    /**
     * The state is kept even when the board does not exist yet, but createView does not pass a
     * stored state to the board. The board only receives a state set after createView.
     */
    public void setGameState(GameState gameState) {
        this.gameState = gameState;
        if (this.boardView != null) {
            this.boardView.setGameState(gameState);
        }
    }

    public void setPlayerClickListener(PlayerClickListener playerClickListener) {
        this.bottomBox.setListener(playerClickListener);
    }

    @Override
    public void onBoardReady() {
        // Plays sound 2 through the controller when the board reports that it is ready.
        this.appController.playSound(2);
    }

    public void setTouchable(boolean touchable) {
        boardView.setTouchable(touchable);
    }

    public void showNextRound(String nextRoundMsg) {
        nextRoundText.setText(nextRoundMsg);
        nextRoundContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A fixed snapshot of one round's player data, built by the caller and read field by field in
     * bindGameUpdate.
     */
    public static class GameUpdate {
        final String localId;
        final String localRating;
        final String localAlias;
        final int localScore;
        final String remoteId;
        final String remoteName;
        final String remoteRating;
        final String remoteAlias;
        final int remoteScore;
        final boolean favorite;
        final boolean isFirstPlayer;
        final boolean aliasShown;
        final boolean timeLimited;
        final boolean ranked;

        public GameUpdate(String localId, String localRating, String localAlias, int localScore, String remoteId, String remoteName, String remoteRating, String remoteAlias, int remoteScore, boolean favorite, boolean isFirstPlayer, boolean aliasShown, boolean timeLimited, boolean ranked) {
            this.localId = localId;
            this.localRating = localRating;
            this.localScore = localScore;
            this.localAlias = localAlias;
            this.remoteId = remoteId;
            this.remoteName = remoteName;
            this.remoteRating = remoteRating;
            this.remoteAlias = remoteAlias;
            this.remoteScore = remoteScore;
            this.favorite = favorite;
            this.isFirstPlayer = isFirstPlayer;
            this.aliasShown = aliasShown;
            this.timeLimited = timeLimited;
            this.ranked = ranked;
        }
    }

    /**
     * Receives the column the user tapped; OnlineGameFragment forwards each board tap to it
     * unchanged.
     */
    public interface ColumnListener {
        void onColumnSelected(int col);
    }
}
