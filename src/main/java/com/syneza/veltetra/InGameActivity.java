/*
 * Runs one match of a connect-four-style board game. It supports two people sharing the device, a
 * human against an AI search, and riddles, which are preset positions with a limited number of
 * moves. A tap goes through beginMove and requestMove, which park the move in pendingMoveAction
 * until the board view reports its drop animation done. playMove then applies the move to the
 * shared GameState and either shows the end-of-game panel or calls startTurn, which runs an
 * AiRunner on the application executor when the AI is to move. AI callbacks are posted to the UI
 * thread before they re-enter beginMove. The board, scores, session and riddle fields survive
 * recreation through onSaveInstanceState and restoreState.
 */
package com.syneza.veltetra;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syneza.veltetra.riddles.ui.RiddlesChooser;
import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.MiniFourRowBoardView;
import com.syneza.veltetra.ui.board.FourBoardView;
import com.syneza.veltetra.ui.endofgame.EndOfGameView;

import ads.ActivityHook;
import ads.NoOpActivityHook;
import ads.PremiumManager;
import veltetra.ai.AiController;
import veltetra.ai.AiListener;
import veltetra.ai.AiPlayer;
import veltetra.ai.AiRunner;
import riddle.Riddle;
import riddle.RiddleManager;
import util.ToolbarHelper;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Receives callbacks from three sources: the board view (taps, animation end, board ready), the AI
 * controller (chosen move, progress) and the end-of-game panel (play again, puzzles, difficulty).
 */
public class InGameActivity extends AppCompatActivity implements FourBoardView.BoardListener, AiListener, EndOfGameView.EndOfGameListener {

    public void onPlayAgain(View v) {

    }

    public void onRiddleRetry(View v) {

    }

    public void onRiddleSuccess(View v) {

    }

    @Override
    public void onColumnTapped(int i) {
        // Taps are refused once the game is over, or when it is not the human's turn in a game
        // against an opponent. In two-person games (opponentType 0) both sides tap, so any current
        // player is accepted. On a wrong-turn tap touch is switched off; startTurn switches it
        // back on.
        if (isGameOver() || (gameState.getCurrentPlayer() != humanPlayer && opponentType != 0)) {
            if (!isGameOver()) {
                boardView.setTouchable(false);
                appServices.showToast(this, getString(R.string.ingame_move_not_your_turn));
            }
            return;
        }
        // The chosen index goes to GameState.canPlay unchanged, so pop-out indices at or beyond
        // getColumns are checked there too.
        if (gameState.canPlay(i)) {
            beginMove(i);
        } else {
            appServices.showToast(this, getString(R.string.ingame_move_not_empty));
        }
    }

    @Override
    public void onAnimationDone() {
        // The action is taken and cleared before it runs, so a repeated onAnimationDone cannot
        // apply the same move twice. Any new action set while it runs is kept.
        if (pendingMoveAction != null) {
            final Runnable action = pendingMoveAction;
            pendingMoveAction = null;
            action.run();
        }
    }

    @Override
    public void onPuzzlesClicked() {
        openRiddlesChooser();
    }


    @Override
    public void onDifficultyClicked() {
        openOpponentSelect();
    }


    @Override
    public void onMoveChosen(AiController aiController, int column) {
        // startTurn replaces aiSearch for every AI turn, so results from a cancelled or older
        // controller are dropped here.
        if (aiController != aiSearch) {
            return;
        }
        runOnUiThread(() -> {
            // Checked again on the UI thread, because an undo or restart may have handed the turn
            // back to the human before this runnable runs.
            if (gameState.getCurrentPlayer() != humanPlayer) {
                beginMove(column);
            }
        });
    }


    @Override
    public void onDone(AiController aiController) {

    }

    @Override
    public void onProgress(AiController aiController, float progress) {
        // Same filter as onMoveChosen: only the current search may move the bar.
        if (aiController != aiSearch) {
            return;
        }
        runOnUiThread(() -> {
            ProgressBar progressBar = findViewById(R.id.thinkingProgressBar);
            if (progressBar == null)
                return;

            // Progress is scaled to the 0 to 100 range and truncated; for example, 0.375 shows as
            // 37.
            progressBar.setMax(100);
            progressBar.setProgress((int) (progress * 100));
            progressBar.setVisibility(View.VISIBLE);
            progressBar.invalidate();
        });
    }

    @Override
    public void onPlayAgainClicked() {
        // pendingGameOverAction is set by showEndOfGame: it restarts the match, loads the next
        // riddle or finishes the activity. Clearing it first makes a second click do nothing.
        if (pendingGameOverAction != null) {
            final Runnable action = pendingGameOverAction;
            pendingGameOverAction = null;
            action.run();
        }
    }

    /**
     * Riddle ids for which updateAds hides the ad banner.
     */
    private static final String[] SPECIAL_RIDDLE_NAMES = {"A1", "A2", "A3"};

    /**
     * Read during field initialisation, so it is available before onCreate runs.
     */
    private final AppController appServices = VelteTraApplication.getInstance().getGameServices();

    private GameState gameState;
    private RiddleManager riddleRepository;

    private Random random;
    private AiController aiSearch;
    private ExecutorService executor;

    private GameState.Player humanPlayer; // player controlled by the human
    /**
     * Any other value, including the default 0, starts the human as player 1. With 2, restartMatch
     * swaps sides on each restart.
     */
    private int sidePolicy; // 1: start as player 2, 2: alternate sides
    /**
     * Values used below: 0 classic, 1 don't connect four, 2 fill the board, 3 pop out, 10 riddle.
     * The value comes only from the launching intent.
     */
    private int gameType;
    /**
     * The other values, 1, 2, 3, 4 and 5, select the AI level in chooseAiLevel and the level
     * reported in updateScores.
     */
    private int opponentType;    // 0: human, 100: riddle AI
    /**
     * Passed to GameState.setup; 3 means pop-out, where requestMove treats indices past the last
     * column as pops.
     */
    private int variant;
    /**
     * Written by requestMove and consumed once by onAnimationDone.
     */
    private Runnable pendingMoveAction;
    private Runnable pendingGameOverAction;

    private long sessionStartTime = 0;
    private int hostScore;
    private int guestScore;
    private int tieScore;
    /**
     * 0 means no result has been counted since the last finish; 1 host win, 2 guest win, 3 tie. It
     * stops one finished game from being counted twice and tells an undo which counter to take
     * back.
     */
    private int lastScoreUpdateReason;
    private String sessionId;


    /**
     * Number of moves the riddle starts with. Only moves after this count against the riddle's
     * budget, and undo or restart never go below it.
     */
    private int riddleInitialMoveCount;
    private String riddleName;

    private FourBoardView boardView;
    private EndOfGameView endOfGameView;
    /**
     * Keeps the game-over sound to one play per finished game, even when onResume shows the panel
     * again.
     */
    private boolean gameoverSoundPlayed = false;

    /**
     * Both canUndo and gameActive are false while a move animates, between beginMove and playMove,
     * so undo and restart are ignored then.
     */
    private boolean canUndo = false;
    private boolean gameActive = false;
    //
    // Puzzles
    //
    private Riddle currentRiddle;

    private ActivityHook adController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This shared executor runs the AI searches started in startTurn.
        executor = ((VelteTraApplication) getApplication()).getExecutor();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ToolbarHelper.setupToolbar(R.layout.activity_in_game, R.id.app_toolbar, this);

        random = new Random();

        // Missing extras default to 0, which means a classic game against another person.
        gameType = getIntent().getIntExtra("com.syneza.games.veltetra.GameType", 0);

        opponentType = getIntent().getIntExtra("com.syneza.games.veltetra.Opponent", 0);

        sidePolicy = getIntent().getIntExtra("com.syneza.games.veltetra.SidePolicy", 0);
        // Only policy 1 starts the human as player 2; the alternate policy starts as player 1 and
        // swaps on restart.
        humanPlayer = sidePolicy == 1 ? GameState.Player.PLAYER_2 : GameState.Player.PLAYER_1;

        // The board is 6 rows by 7 columns unless the intent says otherwise.
        int rows = getIntent().getIntExtra("com.syneza.games.veltetra.Rows", 6);
        int cols = getIntent().getIntExtra("com.syneza.games.veltetra.Cols", 7);
        String moves = getIntent().getStringExtra("com.syneza.games.veltetra.Moves");
        // Game types 1, 2 and 3 map to the same variant number; any other type stays at variant 0
        // unless it is a riddle.
        variant = 0;
        if (gameType == 2) {
            variant = 2;
        }
        if (gameType == 1) {    // don't connect four
            variant = 1;
        }
        if (gameType == 3) {    // pop out
            variant = 3;
        }
        if (gameType == 10) {
            // Riddle mode reads the riddle by id, takes pop-out or normal play from it and forces
            // the riddle AI whatever opponent the intent named.
            riddleRepository = RiddleManager.getInstance(this);
            riddleName = getIntent().getStringExtra("com.syneza.games.veltetra.RiddleName");
            currentRiddle = riddleRepository.findById(riddleName);
            variant = currentRiddle.isPopOut() ? 3 : 0;
            opponentType = 100;
        }
        gameState = new GameState();
        // Builds the board by replaying the moves string on an empty grid of the given size.
        gameState.setup(rows, cols, moves, 1, variant);
        if (gameType == 10) {
            // Taken right after setup, so the preloaded riddle moves form the baseline for the
            // move budget.
            riddleInitialMoveCount = gameState.getMoveCount();
        }

        sessionId = UUID.randomUUID().toString();
        sessionStartTime = System.currentTimeMillis();

        // The zeroed scores and the fresh session are replaced below when a saved state exists.
        resetScores();

        if (savedInstanceState != null) {
            // restoreState rebuilds gameState from the saved moves. For riddles it relies on
            // riddleRepository already being set above, since gameType is read from the intent
            // again.
            restoreState(savedInstanceState);
        }

        // initViews needs the finished gameState, because it hands it to the board view. It also
        // creates adController, which onResume uses.
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.ingame_menu, menu);
        return true;
    }

    public void onToggleSkin(View item) {
        appServices.saveSkin();
        updateBackground();
    }

    public void onUndo(View item) {
        undoMove();
    }

    public void onRestartMatch(View item) {
        restartMatch(true);
    }

    private void resetScores() {
        lastScoreUpdateReason = 0;
        hostScore = 0;
        guestScore = 0;
        tieScore = 0;
    }

    private void restoreState(Bundle savedInstanceState) {
        int rows = savedInstanceState.getInt("com.syneza.games.veltetra.Rows");
        int cols = savedInstanceState.getInt("com.syneza.games.veltetra.Cols");
        String moves = savedInstanceState.getString("com.syneza.games.veltetra.Moves");
        sessionId = savedInstanceState.getString("sessionId");
        // An old bundle without a session id falls back to an empty string instead of null.
        if (sessionId == null) {
            sessionId = "";
        }
        // A missing start time falls back to the current time.
        sessionStartTime = savedInstanceState.getLong("sessionStartTime", System.currentTimeMillis());
        byte hostPlayerInt = savedInstanceState.getByte("localHostPlayer");
        // Saved as 1 or -1 in onSaveInstanceState; any value other than 1 restores player 2.
        humanPlayer = hostPlayerInt == 1 ? GameState.Player.PLAYER_1 : GameState.Player.PLAYER_2;
        hostScore = savedInstanceState.getInt("hostScore");
        guestScore = savedInstanceState.getInt("guestScore");
        tieScore = savedInstanceState.getInt("tieScore");
        lastScoreUpdateReason = savedInstanceState.getInt("lastScoreUpdateReason");
        riddleInitialMoveCount = savedInstanceState.getInt("riddleInitialMoveCount");
        riddleName = savedInstanceState.getString("riddleName");
        if (gameType == 10) {
            currentRiddle = riddleRepository.findById(riddleName);
            variant = currentRiddle.isPopOut() ? 3 : 0;
        }

        // Replays the saved move list, so the board, turn and move count match what was saved.
        gameState.setup(rows, cols, moves, 1, variant);

        // Defaults to true, so a bundle without the flag will not play the game-over sound again
        // after restore.
        gameoverSoundPlayed = savedInstanceState.getBoolean("gameoverSoundPlayed", true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.syneza.games.veltetra.Rows", gameState.getRows());
        outState.putInt("com.syneza.games.veltetra.Cols", gameState.getColumns());
        // Only the move list is stored; restoreState rebuilds the position by replaying it.
        outState.putString("com.syneza.games.veltetra.Moves", gameState.getMoves());
        outState.putString("sessionId", sessionId);
        outState.putLong("sessionStartTime", sessionStartTime);
        // Stored as 1 for player 1 and -1 for player 2, matching the check in restoreState.
        outState.putByte("localHostPlayer", (byte) (humanPlayer == GameState.Player.PLAYER_1 ? 1 : -1));
        outState.putInt("hostScore", hostScore);
        outState.putInt("guestScore", guestScore);
        outState.putInt("tieScore", tieScore);
        outState.putInt("lastScoreUpdateReason", lastScoreUpdateReason);
        outState.putInt("riddleInitialMoveCount", riddleInitialMoveCount);
        outState.putString("riddleName", riddleName);
        outState.putBoolean("gameoverSoundPlayed", gameoverSoundPlayed);
    }

    private void openOpponentSelect() {
        final Intent intent = new Intent(this, CustomizeActivity.class);
        intent.putExtra("selectOpponent", true);
        // CLEAR_TOP returns to an existing CustomizeActivity in the task, if there is one, and
        // closes the activities above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A riddle also ends when its move budget reaches 0, even if nobody has won.
     */
    private boolean isGameOver() {
        return (gameState.getStatus() == GameState.Status.FINISHED) ||
                (gameType == 10 && remainingRiddleMoves() == 0);
    }

    private void updateAdBanner(boolean requestNewAd) {
        if (gameType == 0) {
            adController.hide();
        }
    }

    private void hideThinkingIndicator() {
        ProgressBar progressBar = findViewById(R.id.thinkingProgressBar);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private boolean isSpecialRiddle() {
        // A null riddleName (outside riddles) matches none of the names, so this returns false.
        return Arrays.asList(SPECIAL_RIDDLE_NAMES).contains(riddleName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the bar left over from a search that onPause cancelled.
        hideThinkingIndicator();

        adController.onResume(this);

        if (boardView != null) {
            boardView.setAnimated(appServices.isAnimationEnabled());
        }

        if (gameType == 10) {
            // The repository is fetched again on every resume in riddle mode.
            riddleRepository = RiddleManager.getInstance(this);
        }

        // Undo and restart stay blocked between beginMove and playMove. This re-enables them
        // after a pause that interrupted a move.
        gameActive = true;
        canUndo = true;
        // A game in progress redraws the board from state, and startTurn launches a fresh AI
        // search if the AI is to move. A finished game shows its panel again.
        if (!isGameOver()) {
            boardView.resetBoard();
            startTurn();
        } else {
            showEndOfGame();
        }
        animateInfoText();
        updateBackground();
    }


    @Override
    protected void onPause() {
        adController.onPause(this);

        if (aiSearch != null) {
            // Stops the search so no AI move arrives while the screen is paused; onResume starts a
            // new one.
            aiSearch.cancel();
        }


        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adController.onDestroy(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button returns to the CuatroEnLinea activity and clears the activities
            // above it.
            case android.R.id.home:
                Intent intent = new Intent(this, CuatroEnLinea.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.skin:
                onToggleSkin(null);
                return true;
            case R.id.undo:
                undoMove();
                return true;
            case R.id.new_game:
                restartMatch(true);
                return true;
            // Opens the premium purchase flow provided by PremiumManager.
            case R.id.premium:
                PremiumManager.getInstance().openPurchaseScreen(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Lets PremiumManager adjust the premium menu item each time the menu is shown.
        PremiumManager.getInstance().updatePremiumMenuItem(menu);
        return true;
    }

    @Override
    public void onBoardReady() {
        playLandingSound();
    }

    /**
     * The budget counts full rounds: two plies make one move, and an odd ply count rounds up.
     * Example: max 3 with 3 plies played since the start gives 3/2 = 1, rounded up to 2, so 1 move
     * is left. The human's move counts at once, before the reply.
     */
    private int remainingRiddleMoves() {
        int movesLeft = gameState.getMoveCount() - riddleInitialMoveCount;
        // 2 moves (one per player) count as 1
        int playerMovesLeft = movesLeft / 2;
        if (movesLeft % 2 != 0) {
            playerMovesLeft++;
        }
        return currentRiddle.getMaxMoves() - playerMovesLeft;
    }

    /**
     * Reuses this activity for the next riddle: the shared state is rebuilt in place, the baseline
     * is reset and the panel is hidden. gameType stays 10, as set by the intent.
     */
    private void loadRiddle(Riddle riddle) {
        gameState.setup(riddle.getRows(), riddle.getColumns(), riddle.getMoves(), 1, riddle.isPopOut() ? 3 : 0);
        opponentType = 100;
        riddleInitialMoveCount = gameState.getMoveCount();
        riddleName = riddle.getId();
        currentRiddle = riddle;
        endOfGameView.setVisibility(View.GONE);
        boardView.setGameState(gameState);
        boardView.setTouchable(true);
        boardView.invalidate();
        updateRiddleInfo();
        // Cleared so that the next riddle's end can play its sound.
        gameoverSoundPlayed = false;
        animateInfoText();
        startTurn();
    }

    private void openRiddlesChooser() {
        final Intent intent = new Intent(this, RiddlesChooser.class);
        startActivity(intent);
    }

    private void updateRiddleInfo() {
        if (gameType != 10) {
            return;
        }

        // Pop-out riddles use their own text line. Both lines get the riddle id, the move limit
        // and the moves left.
        String riddleInfo = gameState.getVariant() == 3
                ? String.format(getString(R.string.riddles_info_line_pop), currentRiddle.getId(), currentRiddle.getMaxMoves(), remainingRiddleMoves())
                : String.format(getString(R.string.riddles_info_line), currentRiddle.getId(), currentRiddle.getMaxMoves(), remainingRiddleMoves());
        setInfoText(riddleInfo);
    }

    private void updateTurnIndicators() {
        final BoardTheme theme = AppController.getInstance(getApplicationContext()).getThemeSettings();
        // After the game ends, the last player who moved is highlighted; the current player would
        // be the side that never got its turn.
        final GameState.Player p = isGameOver() ? gameState.getLastPlayer() : gameState.getCurrentPlayer();
        final View p1 = findViewById(R.id.TurnP1);
        final View p2 = findViewById(R.id.TurnP2);
        p1.setVisibility(p == GameState.Player.PLAYER_1 ? View.VISIBLE : View.INVISIBLE);
        p2.setVisibility(p == GameState.Player.PLAYER_2 ? View.VISIBLE : View.INVISIBLE);

        p1.setBackgroundColor(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_1));
        p2.setBackgroundColor(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_2));

        final TextView p1Label = findViewById(R.id.p1L1);
        final TextView p2Label = findViewById(R.id.p2L1);
        p1Label.setTextColor(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_1));
        p2Label.setTextColor(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_2));

        p1.invalidate();
        p2.invalidate();
        p1Label.invalidate();
        p2Label.invalidate();
    }

    private void setInfoText(String infoText) {
        TextView infoTxt = findViewById(R.id.infoText);
        infoTxt.setText(infoText);
        infoTxt.postInvalidate();
    }

    private void updatePlayerLabels() {
        TextView p1Label = findViewById(R.id.p1L1);
        TextView p2Label = findViewById(R.id.p2L1);
        // In two-person games the labels swap when the human is player 2. In riddle and AI games,
        // the side the human does not control is labelled AI.
        if (gameType != 10 && opponentType == 0) {
            if (humanPlayer == GameState.Player.PLAYER_1) {
                p1Label.setText(R.string.ingame_player_1_short_form);
                p2Label.setText(R.string.ingame_player_2_short_form);
            } else {
                p1Label.setText(R.string.ingame_player_2_short_form);
                p2Label.setText(R.string.ingame_player_1_short_form);
            }
        } else {
            if (humanPlayer == GameState.Player.PLAYER_1) {
                p1Label.setText(R.string.ingame_player_1_short_form);
                p2Label.setText(R.string.ingame_player_ai_short_form);
            } else {
                p1Label.setText(R.string.ingame_player_ai_short_form);
                p2Label.setText(R.string.ingame_player_1_short_form);
            }
        }
        p1Label.invalidate();
        p2Label.invalidate();
    }

    private void initViews() {
        // The ad controller comes from NoOpActivityHook. It must exist before onResume and
        // updateAds use it.
        adController = new NoOpActivityHook().create(R.id.ads, this);
        updateAdBanner(true);

        endOfGameView = findViewById(R.id.endOfGameView);
        endOfGameView.setListener(this);
        endOfGameView.setVisibility(View.GONE);
        // Board padding for the banner is added only outside classic games.
        int bottomMargin = gameType != 0 ? adController.getBannerHeight(this) : 0;
        boardView = findViewById(R.id.board);
        boardView.setGameState(gameState);
        boardView.setListener(this);
        boardView.setAnimated(appServices.isAnimationEnabled());
        boardView.setBottomPadding(bottomMargin);

        ToolbarHelper.setTitle("", this);
    }


    private void updateAds(boolean endOfGame) {
        // The banner is hidden in classic games and in the special riddles, and shown in every
        // other case.
        if (gameType == 0 || isSpecialRiddle()) {
            adController.hide();
        } else {
            adController.show();
        }
    }


    private void animateInfoText() {
        View infoText = findViewById(R.id.infoText);
        infoText.setVisibility(View.VISIBLE);
        if (!appServices.isAnimationEnabled()) {
            return;
        }
        // Slides the text down from one of its own heights above its place, over 500 ms. With
        // animations off it is only made visible.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(500);
        infoText.startAnimation(anim);
    }


    private void playViewAnimation(final View view, final int animationResourceId) {
        if (view == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, animationResourceId);
        view.startAnimation(animation);
        // The view is made visible after the animation starts, so a hidden panel still appears.
        view.setVisibility(View.VISIBLE);
    }


    private AiPlayer.Difficulty chooseAiLevel() {
        // NORMAL is the default and also covers opponentType 3 and any unlisted value. The checks
        // run in order, and each can only set the level.
        AiPlayer.Difficulty aiLevel = AiPlayer.Difficulty.NORMAL;
        if (opponentType == 1) {
            aiLevel = AiPlayer.Difficulty.DUMB;
        }
        if (opponentType == 2) {
            aiLevel = AiPlayer.Difficulty.EASY;
        }
        if (opponentType == 5) {
            // advanced
            aiLevel = AiPlayer.Difficulty.ADVANCED;
        }
        if (opponentType == 4) {
            // very hard
            aiLevel = AiPlayer.Difficulty.HARD;
        }
        // Riddles use dedicated levels, chosen by whether the current riddle is pop-out.
        if (opponentType == 100) {
            if (currentRiddle != null && currentRiddle.isPopOut()) {
                aiLevel = AiPlayer.Difficulty.SPECIAL_FOR_RIDDLES_POP_OUT;
            } else {
                aiLevel = AiPlayer.Difficulty.SPECIAL_FOR_RIDDLES_NORMAL;
            }
        }

        return aiLevel;
    }

    private void updateStatusText() {
        // Riddles show their move budget through updateRiddleInfo instead.
        if (gameType == 10) {
            return;
        }

        // We show turn indicator before game ends and the result after game ends
        String message = opponentType == 0
                ? (gameState.getStatus() == GameState.Status.FINISHED
                ? gameState.getWinner() == GameState.Player.NONE ? getString(R.string.ingame_end_tie) : (gameState.getWinner() == humanPlayer ? getString(R.string.ingame_end_host_wins) : getString(R.string.ingame_end_guest_wins))
                : (gameState.getCurrentPlayer() == humanPlayer ? getString(R.string.ingame_turn_host) : getString(R.string.ingame_turn_guest)))
                : (gameState.getStatus() == GameState.Status.FINISHED ?
                (gameState.getWinner() == GameState.Player.NONE ? getString(R.string.ingame_end_tie) : (gameState.getWinner() == humanPlayer ? getString(R.string.ingame_end_you_win) : getString(R.string.ingame_end_you_lose)))
                : (gameState.getCurrentPlayer() == humanPlayer ? (
                gameState.getVariant() == 3 ? getString(R.string.ingame_turn_you_popout) : getString(R.string.ingame_turn_you)
        ) : getString(R.string.ingame_turn_ai)));
        // Don't connect four and fill the board replace the turn or result text with their rule
        // text. Fill the board shows pieces out of cells; for example, 12 pieces on a 6x7 board
        // give 12 and 42.
        if (gameType == 1) {
            message = getString(R.string.riddles_variation_dontconnectfour_info);
        } else if (gameType == 2) {
            message = String.format(getString(R.string.riddles_variation_fill_all_info), gameState.getPieceCount(), gameState.getCellCount());
        }

        setInfoText(message);
    }

    private void showEndOfGame() {
        updateAds(true);
        boardView.setTouchable(false);


        // Defaults for two-person games: a play-again label, no extra info text, and a restart
        // without a toast.
        String endOfGameText = getString(R.string.ingame_play_again);
        String endOfGameAction = endOfGameText;
        String infoText = "";
        // These values are sound ids passed to playGameOverSound. A tie between humans gives 0,
        // which plays nothing.
        int playScoreEffect = gameState.getWinner() == GameState.Player.NONE ? 0 : 3;

        boolean showPlayAgainButton = true;
        pendingGameOverAction = () -> restartMatch(false);
        // Against an opponent, a win or tie gives play again and sound 3, while a loss gives try
        // again, hides the play-again button and selects sound 4.
        if (opponentType != 0) {
            endOfGameAction = getString(gameState.getWinner() == humanPlayer || gameState.getWinner() == GameState.Player.NONE ? R.string.ingame_play_again
                    : R.string.ingame_try_again);
            showPlayAgainButton = gameState.getWinner() == humanPlayer || gameState.getWinner() == GameState.Player.NONE;
            playScoreEffect = gameState.getWinner() == humanPlayer || gameState.getWinner() == GameState.Player.NONE ? 3 : 4;
        }
        if (gameType == 10) {

            updateRiddleInfo();
            showPlayAgainButton = true;
            // A solved riddle labels the button play next if an unsolved riddle follows, otherwise
            // other riddle. The premium flag is read once, so the label and the later click look
            // up with the same value.
            if (gameState.getWinner() == humanPlayer) {
                final boolean solvedPremium = PremiumManager.getInstance().isPremium();
                endOfGameAction = getString(riddleRepository.findNextUnsolved(currentRiddle.getId(), solvedPremium) != null ?
                        R.string.riddles_play_next : R.string.riddles_play_other_riddle);
                infoText = getString(R.string.riddles_gameover_success);
                playScoreEffect = 5;
                pendingGameOverAction = () -> {
                    Riddle nextRiddle = riddleRepository.findNextUnsolved(currentRiddle.getId(), solvedPremium);
                    if (nextRiddle != null) {
                        loadRiddle(nextRiddle);
                    } else {
                        // With no unsolved riddle left, the button closes this screen.
                        finish();
                    }
                };
            } else {
                // A failed riddle shows its button as a retry, not as a win.
                showPlayAgainButton = false;
                endOfGameAction = getString(R.string.riddles_try_again);
                infoText = getString(R.string.riddles_gameover_fail);
                playScoreEffect = 6;
            }
        }
        updateTurnIndicators();
        updatePlayerLabels();
        // updateScores counts the result at most once, because of lastScoreUpdateReason.
        // saveRiddleProgress then records a first riddle solve.
        updateScores(false);
        saveRiddleProgress();
        if (endOfGameView != null) {
            endOfGameView.setPlayAgain(endOfGameAction, showPlayAgainButton);
        }

        // The score line reads host, guest and total games; for example, 2 wins, 1 loss and 1 tie
        // show as "2 - 1 (4)".
        final int totalScores = hostScore + guestScore + tieScore;
        if (gameType == 10) {
            if (endOfGameView != null) {
                endOfGameView.setInfoText(infoText);
            }
        } else if (endOfGameView != null) {
            endOfGameView.setInfoText("" + hostScore + " - " + guestScore + " (" + totalScores + ")");
        }
        updateDifficultyButtons();
        updateStatusText();
        playViewAnimation(endOfGameView, R.anim.winner_button);
        // Played last; the once-per-game flag keeps a repeated showEndOfGame from replaying it.
        playGameOverSound(playScoreEffect);
    }

    private void beginMove(int position) {
        // Blocks undo, restart and further taps until playMove runs after the animation.
        canUndo = false;
        gameActive = false;
        boardView.setTouchable(false);
        hideThinkingIndicator();
        requestMove(position);
    }

    private void playMove(int i) {
        // This is the only place a move is applied, and it runs from onAnimationDone.
        gameState.play(i);

        canUndo = true;
        gameActive = true;

        // After a finished game or a used-up riddle budget the panel is shown; otherwise the next
        // turn starts, which may launch the AI.
        if (gameState.getStatus() == GameState.Status.FINISHED) {
            showEndOfGame();
        } else if (gameType == 10 && remainingRiddleMoves() == 0) {
            showEndOfGame();
        } else {
            startTurn();
        }

        boardView.invalidate();
    }

    private void requestMove(int column) {
        // In pop-out, an index at or beyond the column count means a pop instead of a drop; on a
        // 7-column board, 9 is a pop. Such moves play the pop sound and ask the board for the pop
        // animation.
        final boolean animatePopout = gameState.getVariant() == 3 && column >= gameState.getColumns();
        if (animatePopout) {
            reportPopOutEvent();
        }
        // The move is applied only when the board reports the animation finished
        // (onAnimationDone).
        pendingMoveAction = new Runnable() {
            @Override
            public void run() {
                playMove(column);
            }
        };
        boardView.dropDisc(column, animatePopout);
    }

    private void restartMatch(boolean showToast) {
        // Ignored while a move animates, because gameActive is false between beginMove and
        // playMove.
        if (!gameActive) {
            return;
        }
        if (aiSearch != null) {
            aiSearch.cancel();
        }
        endOfGameView.setVisibility(View.GONE);
        if (gameType == 10) {
            // Riddles rewind only to their preset position; for example, 15 moves with 10 preset
            // undo 5.
            undoMoves(gameState.getMoveCount() - riddleInitialMoveCount);
            if (showToast) {
                appServices.showToast(this, getString(R.string.ingame_riddle_restarted));
            }
        } else {
            // Other games rewind to an empty board and start a new session, so the next result is
            // reported under a fresh id and start time.
            undoMoves(gameState.getMoveCount());

            sessionId = UUID.randomUUID().toString();
            sessionStartTime = System.currentTimeMillis();

            // With the alternate-sides policy, each restart hands the human the other colour.
            if (sidePolicy == 2) {
                humanPlayer = humanPlayer == GameState.Player.PLAYER_1 ? GameState.Player.PLAYER_2 : GameState.Player.PLAYER_1;
                if (showToast) {
                    appServices.showToast(this, getString(R.string.ingame_restart_switch_positions));
                }
            } else {
                if (showToast) {
                    appServices.showToast(this, getString(R.string.ingame_restart));
                }
            }
        }
        gameoverSoundPlayed = false;

        startTurn();
    }

    private void startTurn() {
        // Any running search is cancelled first, so at most one search is live when the new one
        // starts.
        if (aiSearch != null) {
            aiSearch.cancel();
        }
        updateAds(false);
        updateAdBanner(false);
        updateRiddleInfo();
        updateStatusText();
        updateScores(false);
        // Only the AI's turn against an opponent starts a search; otherwise the board takes taps
        // again.
        if (opponentType != 0 && gameState.getCurrentPlayer() != humanPlayer) {
            boardView.setTouchable(false);

            // Each turn gets a new controller seeded from the shared Random. Callbacks carry the
            // controller so older ones can be filtered out.
            aiSearch = new AiRunner(random.nextLong(), gameState, chooseAiLevel(), this, 1000);
            // The riddle's first reply is taken from its solution
            if (gameType == 10 && currentRiddle != null &&
                    (((!currentRiddle.isPopOut() && currentRiddle.getSolution().length == gameState.getColumns()) ||
                            (currentRiddle.isPopOut() && currentRiddle.getSolution().length == gameState.getColumns() * 2))) &&
                    (gameState.getMoveCount() == riddleInitialMoveCount + 1)
            ) {
                // The solution holds one reply per possible first human move: one entry per
                // column, or two per column in pop-out. Applies only right after the first human
                // move. For example, a human move at index 3 gives solution[3] as the reply.
                int column = currentRiddle.getSolution()[gameState.getLastMove()];
                aiSearch.setMove(column);
            }
            // A local copy keeps the task bound to this search, even if aiSearch is replaced
            // before it runs.
            final AiController search = aiSearch;
            executor.execute(() -> search.start());
        } else {
            boardView.setTouchable(true);

        }

        resetMiniBoards();
    }

    private void playGameOverSound(int sound) {
        // 0, used for a tie between two people, plays nothing.
        if (sound <= 0) {
            return;
        }
        if ((gameoverSoundPlayed)) {
            return;       // already reported
        }
        appServices.playSound(sound);
        gameoverSoundPlayed = true;
    }

    private void reportPopOutEvent() {
        appServices.playSound(7);
    }

    private void playLandingSound() {
        appServices.playSound(2);
    }

    private void undoMove() {
        // Refused while a move animates.
        if (!canUndo) {
            return;
        }
        // The floor is an empty board, or the preset position in riddles.
        if ((gameType != 10 && gameState.getMoveCount() == 0) || (gameType == 10 && gameState.getMoveCount() == riddleInitialMoveCount)) {
            appServices.showToast(this, getString(R.string.ingame_no_undo));
            return;
        }
        endOfGameView.setVisibility(View.GONE);
        if (aiSearch != null) {
            aiSearch.cancel();
        }
        // Two-person games step back one ply.
        if (opponentType == 0) {
            undoMoves(1);
        } else {
            // If the AI is to move, only the human's last move is taken back. Otherwise both the
            // AI reply and the human move are removed, unless only one move exists.
            if (gameState.getCurrentPlayer() != humanPlayer) {
                // undo player move
                undoMoves(1);
            } else {
                // undo both the computer and the player move
                undoMoves(gameState.getMoveCount() > 1 ? 2 : 1);
            }
        }
        // After undoing out of a finished game, this takes back the counted result; for example,
        // host score 3 becomes 2, and the reason resets to 0.
        updateScores(true);
        gameoverSoundPlayed = false;
        startTurn();
    }

    private void updateBackground() {
        final View backgroundLayout = findViewById(R.id.backgroundLayout);
        final BoardTheme theme = appServices.getThemeSettings();
        // Applies the current theme to the board and background; the mini boards are rebuilt so
        // the piece colours match.
        theme.applyTheme(this, boardView, backgroundLayout, null, theme.hasSolidBackground());
        resetMiniBoards();
    }

    private void resetMiniBoards() {
        MiniFourRowBoardView p1PieceView = findViewById(R.id.p1Piece);
        MiniFourRowBoardView p2PieceView = findViewById(R.id.p2Piece);

        p1PieceView.clear();
        p2PieceView.clear();

        // Builds one-cell boards holding a single piece of each player, to show each side's piece
        // in the player badges.
        GameState p1Piece = new GameState(1, 1);
        p1Piece.setTurn(GameState.Player.PLAYER_1);
        p1Piece.play(0);  // always single column: 0
        GameState p2Piece = new GameState(1, 1);
        p2Piece.setTurn(GameState.Player.PLAYER_2);
        p2Piece.play(0);  // always single column: 0

        p1PieceView.setData(p1Piece);
        p2PieceView.setData(p2Piece);
        p1PieceView.invalidate();
        p2PieceView.invalidate();
        updateTurnIndicators();
        updatePlayerLabels();
        boardView.postInvalidate();
    }


    private void updateDifficultyButtons() {
        if (endOfGameView == null) {
            return;
        }
        // Two-person games offer a match against the AI and hide the puzzles button.
        if (opponentType == 0) { // offer to play against computer (show for friendly matches)
            endOfGameView.setDifficultyText(R.string.ingame_end_play_against_ai);
            endOfGameView.setDifficultyVisible(true);
            endOfGameView.setPuzzlesVisible(false);
            return;
        }

        // Against the AI outside riddles, a win offers a harder AI unless opponentType is 4, and a
        // loss offers an easier one unless it is 1. Ties and riddles hide both buttons.
        if (gameType != 10 && gameState.getWinner() != GameState.Player.NONE) {
            boolean playerWon = gameState.getWinner() == humanPlayer;
            boolean aiIsEasy = opponentType == 1;
            boolean aiIsHardest = opponentType == 4;
            endOfGameView.setDifficultyText(playerWon ? R.string.ingame_end_increase_ai : R.string.ingame_end_decrease_ai);
            boolean showDifficultyButton = !((aiIsHardest && playerWon) || (aiIsEasy && !playerWon));
            endOfGameView.setDifficultyVisible(showDifficultyButton);
            boolean showPuzzlesButton = !playerWon && (opponentType != 4); // offer puzzles after a loss, except against the hardest AI
            endOfGameView.setPuzzlesVisible(showPuzzlesButton);
            return;
        }

        endOfGameView.setDifficultyVisible(false);
        endOfGameView.setPuzzlesVisible(false);
    }


    private void saveRiddleProgress() {
        if (gameType != 10) {
            return;
        }
        // Only the first solve is stored, with the current time, to the default preferences.
        if (gameState.getStatus() == GameState.Status.FINISHED && gameState.getWinner() == humanPlayer && !currentRiddle.isSolved()) {
            currentRiddle.markSolved(System.currentTimeMillis());
            riddleRepository.saveToDefaultPrefs(getApplicationContext(), currentRiddle);
        }
    }

    private void updateScores(boolean isUndo) {
        // Only game types 0 to 3 keep scores; riddle results are never counted.
        if (gameType == 0 || gameType == 1 || gameType == 2 || gameType == 3) {
            if (isUndo) {
                if (lastScoreUpdateReason == 1) {
                    hostScore = hostScore > 0 ? hostScore - 1 : 0;
                } else if (lastScoreUpdateReason == 2) {
                    guestScore = guestScore > 0 ? guestScore - 1 : 0;
                } else if (lastScoreUpdateReason == 3) {
                    tieScore = tieScore > 0 ? tieScore - 1 : 0;
                }
                lastScoreUpdateReason = 0;
            } else {
                // lastScoreUpdateReason 0 means this finish has not been counted yet.
                if (gameState.getStatus() == GameState.Status.FINISHED && lastScoreUpdateReason == 0) {
                    // Update match history
                    // remap AI levels
                    int aiLevelToSave = opponentType;
                    // Maps opponent types to saved levels: 4 to 6, 5 to 5, 3 to 4, 2 to 1 and 1 to
                    // 0. Two-person games and any other type save -1.
                    if (opponentType == 4) {
                        aiLevelToSave = 6;
                    } else if (opponentType == 5) {
                        aiLevelToSave = 5;
                    } else if (opponentType == 3) {
                        aiLevelToSave = 4;
                    } else if (opponentType == 2) {
                        aiLevelToSave = 1;
                    } else if (opponentType == 1) {
                        aiLevelToSave = 0;
                    } else {
                        aiLevelToSave = -1;
                    }
                    // Reports the side played, whether it was two-person, the level, the session,
                    // the variant and the winner.
                    appServices.reportGameResult(humanPlayer, opponentType == 0, aiLevelToSave, sessionId, sessionStartTime, gameState.getVariant(), gameState.getWinner());

                    if (gameState.getWinner() == GameState.Player.NONE) {
                        // Tie
                        lastScoreUpdateReason = 3;
                        tieScore++;
                    } else if (gameState.getWinner() == humanPlayer) {
                        // Host 1, guest 0
                        lastScoreUpdateReason = 1;
                        hostScore++;
                    } else {
                        // guest 1, host 0
                        lastScoreUpdateReason = 2;
                        guestScore++;
                    }
                }
            }
            // Any unfinished position clears the reason, so replaying to a new finish after an
            // undo counts again.
            if (gameState.getStatus() != GameState.Status.FINISHED) {
                lastScoreUpdateReason = 0;
            }
        }
    }


    private void undoMoves(int count) {
        boolean popOutUndone = false;
        for (int i = 0; i < count; i++) {
            // The last move is read before it is undone, to know which column and which action it
            // was.
            int atColumn = gameState.getLastMove();
            boolean actionIsPopout = atColumn >= gameState.getColumns();
            gameState.undo(1);
            if (actionIsPopout) {
                popOutUndone = true;    // the whole board is refreshed after the loop
            } else if (boardView != null) {
                // The column height after the undo tells the board which disc to remove.
                boardView.removeDisc(gameState.getColumnHeight(atColumn), atColumn);
            }
        }
        // A pop shifts a whole column, so the board is reset from state once, after all undos.
        if (popOutUndone && boardView != null) {
            boardView.setGameState(gameState);
        }
    }
}
