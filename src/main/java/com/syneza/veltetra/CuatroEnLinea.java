/*
 * Runs the main menu screen, where the board behind the buttons plays a demo game between AI moves
 * and the buttons reach the other screens through MenuActions. With animation on, onResume calls
 * playDemoMove, which resets the game and calls scheduleNextStep; that starts an AiRunner on the
 * shared executor, onMoveChosen stores the move and drops the disc, and onAnimationDone plays the
 * move and schedules the next step. A finished game is cleared and restarted after a delay. The
 * resumed flag stops this loop on pause. With animation off, startGame instead fills a finished
 * board once as a still picture.
 */
package com.syneza.veltetra;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import ads.PremiumManager;
import veltetra.ai.AiController;
import veltetra.ai.AiListener;
import veltetra.ai.AiPlayer;
import veltetra.ai.AiRunner;
import com.syneza.veltetra.multiplayer.OnlineVelteTraActivity;
import com.syneza.veltetra.riddles.ui.RiddlesChooser;
import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.SmartButton;
import com.syneza.veltetra.ui.SmartContainerLayout;
import com.syneza.veltetra.ui.board.FourBoardView;
import dialog.DialogFactory;
import menu.MenuActions;
import menu.MenuActionsImpl;
import menu.MenuListener;
import util.ToolbarHelper;

import java.util.Random;
import java.util.concurrent.ExecutorService;

public class CuatroEnLinea extends AppCompatActivity implements AiListener, MenuListener, FourBoardView.BoardListener {
    /**
     * The AI task whose move is awaited; onMoveChosen ignores any task that is not this one, so a
     * replaced task's late move has no effect.
     */
    private AiController aiTask;
    private ExecutorService executor;

    private SmartContainerLayout buttonsContainer;
    private SmartButton riddlesButton;
    private SmartButton standardButton;
    private SmartButton onlineButton;
    private SmartButton linesButton;
    private View backgroundLayout;
    private DialogFactory dialogHelper;

    private GameState game;
    private FourBoardView boardView;
    private AppController settings;
    /**
     * Set by updateMenuButtons when the lines button shows a premium offer; onMoreGames reads it
     * to open premium instead of more games.
     */
    private boolean premiumOffered=false;
    private Random random = new Random();

    private static int demoMoveDelayMs = 200;
    /**
     * How long a finished demo game stays on screen before the next one starts; the board is
     * cleared 1000 ms before that.
     */
    private static int autoResultDelayMs = 5000;

    /**
     * The move chosen by the AI, held back until the disc drop animation ends; onAnimationDone
     * runs it, so the game state changes only after the drop has been shown.
     */
    private Runnable pendingMove;
    /**
     * True between onResume and onPause; playDemoMove, scheduleNextStep, onMoveChosen and
     * onAnimationDone check it, so the demo loop stops while the screen is hidden.
     */
    private boolean resumed;

    public MenuActions menuActions;

    private void startGame() {
        updateMenuButtons();

        menuActions.refresh();

        boardView.setListener(this);

        boardView.alignTop();

        // The base stays in the fit whatever the maximize setting.
        boardView.keepBase();

        Random random = new Random();

       int rows=6;
       int cols=7;

        // larger board only in landscape, half of the time
        if (random.nextBoolean() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            rows=7;
            cols=9;
        }

        // A new GameState replaces any earlier one, and the board view gets it before the early
        // return, so both branches show this game.
        game = new GameState(rows, cols);

        game.start();

        boardView.setCentered(false);

        boardView.setGameState(game);

        int highLightCol = 0;

        // With animation on, the board starts empty and the demo loop begun in onResume fills it.
        if (settings.isAnimationEnabled()) return;
//animation disabled, preload

        while (game.getStatus() == GameState.Status.PLAYING) {
            highLightCol = random.nextInt( game.getColumns());
            if (game.canPlay(highLightCol))
                game.play(highLightCol);
        }

        // The turn is reset after the loop, whichever player made the final move.
        game.setTurn(GameState.Player.PLAYER_1);

        boardView.setHighlightedColumn(highLightCol);
    }

    /**
     * Removes every disc one cell at a time over the current game's rows and columns;
     * scheduleNextStep posts this 1000 ms before the next demo game is set up.
     */
    private void clearBoard() {
        if (boardView != null)
        for(int i=0; i<game.getRows(); i++)
            for(int j=0; j<game.getColumns(); j++)
            boardView.removeDisc(i,j);
    }

    private void scheduleNextStep() {
        // Returning while paused or without a board view is what ends the demo loop after onPause.
        if (!resumed || boardView == null) return;

        // The previous task is cancelled before a new one is made; if it still reports a move,
        // onMoveChosen drops it because aiTask no longer refers to it.
        if(aiTask !=null)aiTask.cancel();

        ViewCompat.postInvalidateOnAnimation(boardView);

        if (game.getStatus() == GameState.Status.PLAYING) {

                // Each task gets a new seed from the random field, runs on the application's
                // executor and reports back through this activity's AiListener methods.
                final AiController task = new AiRunner(random.nextLong(), game, AiPlayer.Difficulty.DEMO, this, demoMoveDelayMs);
                aiTask = task;
                executor.execute( () -> task.start() );

        } else {
            Runnable clearRunnable = new Runnable() {
                @Override
                public void run() {
                    clearBoard();
                }
            };

            Runnable stepRunnable = new Runnable() {
                @Override
                public void run() {
                    playDemoMove();
                }
            };

            // With autoResultDelayMs at 5000, the board is cleared 4000 ms after the game ends and
            // the next game starts at 5000 ms, so the empty board shows for one second.
            boardView.postDelayed(clearRunnable, autoResultDelayMs-1000);
            boardView.postDelayed(stepRunnable, autoResultDelayMs);
        }
    }

    private boolean isAdEligible(){
        return true;
    }

    /**
     * A new DialogFactory is built on each call; its dismissed and needed checks decide whether
     * the dialog is shown at all.
     */
    private void showStartupDialog() {
        dialogHelper = new DialogFactory(this);
        if(dialogHelper.isDismissed() || !dialogHelper.isNeeded()) return;
        dialogHelper.buildDialog().show();
    }

    /**
     * Returns true only when the consent dialog was shown, which makes onCreate skip the startup
     * dialog; premium users and users who already accepted get false.
     */
    private boolean showGdprIfNeeded() {
        PremiumManager pm = PremiumManager.getInstance();
        if (pm.isPremium()) return false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean consented = preferences.getBoolean("terms_consent", false);
        if (consented) return false;

        showGdprDialog(preferences);

        return true;
    }

    private boolean shouldOfferPremium() {
        // only offered half of the time
        if(random.nextFloat() < 0.5) return false;
        // isAdEligible returns true, so once past the coin flip only premium status decides.
        return isAdEligible() && !PremiumManager.getInstance().isPremium();
    }

    private void applyTheme() {
        final BoardTheme theme = VelteTraApplication.getInstance().getGameServices().getThemeSettings();
        final boolean solidBackground = theme.hasSolidBackground();

        // Also runs on each resume and on skin changes, so the theme in the game services is
        // applied again to the board view and the background layout.
        theme.applyTheme(this, boardView, backgroundLayout,  null, solidBackground);
    }

    private void showGdprDialog(final SharedPreferences preferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View layout = LayoutInflater.from(this).inflate(R.layout.gdpr_dialog, null);
        final TextView gdprTerms = (TextView) layout.findViewById(R.id.gdpr_terms);
        ToolbarHelper.setLinkText(layout.getContext(), gdprTerms, R.string.gdpr_terms);
        final TextView gdprHonor = (TextView) layout.findViewById(R.id.gdpr_honor);
        gdprHonor.setText(R.string.gdpr_ads);
        // The dialog is not cancelable, so back presses and outside taps do not close it; the
        // accept button stores terms_consent as true and then closes it.
        AlertDialog dialog = builder.setCancelable(false).setView(layout).create();

        layout.findViewById(R.id.gdpr_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean("terms_consent", true).apply();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void playDemoMove() {
        // Does nothing with animation off, which leaves startGame's still picture in place, or
        // while paused, which also stops the restart that scheduleNextStep posts for 5000 ms
        // later.
        if (!settings.isAnimationEnabled() || !resumed) return;

        // Resets the existing game at its current size instead of making a new one, so the board
        // keeps the dimensions chosen in startGame.
        game.setup(game.getRows(), game.getColumns(),"", 1, 0);

        game.start();


        if (boardView != null) boardView.setGameState(game);

        scheduleNextStep();
    }



    private void updateMenuButtons() {

        if(getScreenOrientation()== Configuration.ORIENTATION_PORTRAIT)
        buttonsContainer.resetLayout();


            standardButton.setDescription(R.string.main_custom_desc);

        // The lines button ends up in one of three states: removed when cross promotion is active,
        // a premium offer in one of two wordings picked at random, or the more-games entry;
        // premiumOffered is set only in the last two, and in the removal branch it keeps its
        // earlier value.
        if (settings.isCrossPromoActive()) {
            ViewGroup container = (ViewGroup) linesButton.getParent();
            // After the first removal, getParent returns null, so later calls skip this.
            if (container != null) container.removeView(linesButton);
        } else if (shouldOfferPremium()) {
            premiumOffered = true;
            if (random.nextBoolean()) {
                linesButton.setText(R.string.cross_get_premium);
                linesButton.setDescription(R.string.cross_get_premium_desc);
            } else {
                linesButton.setText(R.string.cross_get_premium_alt);
                linesButton.setDescription(R.string.cross_get_premium_alt_desc);
            }
        } else {
            premiumOffered = false;
            linesButton.setText(R.string.cross_more_games);
            linesButton.setDescription(R.string.cross_more_games_desc);
        }


        buttonsContainer.requestLayout();
    }


    /**
     * Compares the pixel width and height of the default display, and a square display counts as
     * portrait: 1080 by 1920 gives portrait, 1920 by 1080 gives landscape.
     */
    public int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        DisplayMetrics dm = new DisplayMetrics();
        getOrient.getMetrics(dm);
        if(dm.widthPixels <= dm.heightPixels){
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }else{
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    @Override
    public void openCustomize() {
        Intent i = new Intent(this, CustomizeActivity.class);
        startActivity(i);
    }

    @Override
    public void onMoveChosen(AiController task, final int column) {
        // Drops moves from stale tasks, moves that arrive after pause, and moves when there is no
        // board view.
        if (!resumed || task != aiTask || boardView == null) return;

        // The move is applied only when onAnimationDone reports the drop finished; runOnUiThread
        // starts the drop on the main thread, whichever thread this callback comes in on.
        pendingMove = new Runnable() { public void run() { game.play(column); scheduleNextStep(); } };

        runOnUiThread(()-> boardView.dropDisc(column, false));
    }

    @Override
    public void onProgress(AiController task, float progress) {}

    @Override
    public void onProgress(int progress, int total) {
        // Shows riddle progress on the riddles button; progress 3 of a total of 10 appears as the
        // text 3 / 10.
        riddlesButton.setProgress(progress, total);
        riddlesButton.setDescription(progress + " / " + total);
        riddlesButton.setProgressVisible(true);
    }

    @Override
    public void onAnimationDone() {
        // pendingMove is cleared before it runs, because running it schedules the next AI task,
        // whose move will set pendingMove again.
        if (resumed && pendingMove != null) {
            Runnable toRun = pendingMove;
            pendingMove = null;
            toRun.run();
        }
    }
    @Override
    public void onDone(AiController task) {  }

    @Override
    public void openPremium() {
        PremiumManager.getInstance().openPurchaseScreen(this);
    }

    @Override
    public void onColumnTapped(int column) {}

    @Override
    public void openStats() {
        Intent i = new Intent(this, GameStatsActivity.class);
        startActivity(i);
    }

    @Override
    public void openOnline() {
        final Intent intent = new Intent(this, OnlineVelteTraActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSkinChanged() {
        applyTheme();
    }

    @Override
    public void onBoardReady() {}

    @Override
    public void openAbout() {
        settings.showAboutDialog(this);
    }

    @Override
    public void showNoInternet() {
        Toast.makeText(this, getString(R.string.online_no_internet), Toast.LENGTH_SHORT).show();
    }

    //Options Menu
    public void onOptions(View view) {
        menuActions.showOptions();
    }

    @Override
    public void openPreferences() {
        final Intent i = new Intent(this, GamePreferenceActivity.class);
        startActivity(i);
    }

    public void onAbout(View view) {
        menuActions.showAbout();
    }

    public void onMoreGames(View view) {
        // Follows the wording that updateMenuButtons last gave the lines button.
        if (premiumOffered) {
            menuActions.showPremium();
            return;
        }
        menuActions.showMoreGames();
    }

    @Override
    public void openCrossGames() {
        final Intent i = new Intent(this, CrossGamesActivity.class);
        startActivity(i);
    }

    public void onNewOnline(View view) {
        menuActions.newOnline();
    }

    public void onStats(View view) {
        final Intent i = new Intent(this, GameStatsActivity.class);
        startActivity(i);
    }

    public void onPlay(View view) {
        menuActions.play();
    }

    public void onRiddles(View view) {
        menuActions.showRiddles();
    }

    public void onShop(View view) {
        menuActions.showPremium();
    }

    public void onToggleSkin(View view) {
        menuActions.toggleSkin();
    }

    @Override
    public void openRiddles() {
        Intent i = new Intent(this, RiddlesChooser.class);
        startActivity(i);
    }

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application's executor, on which scheduleNextStep runs the demo AI tasks.
        executor = ((VelteTraApplication)getApplication()).getExecutor();

        ToolbarHelper.setupToolbar(R.layout.activity_main, R.id.app_toolbar, this);

        buttonsContainer = (SmartContainerLayout) findViewById(R.id.smartButtonsContainer);
        riddlesButton = (SmartButton) findViewById(R.id.smartRiddles);
        standardButton = (SmartButton) findViewById(R.id.smartStandard);
        onlineButton = (SmartButton) findViewById(R.id.smartOnline);
        linesButton = (SmartButton) findViewById(R.id.smartLines);
        boardView = (FourBoardView) findViewById(R.id.frontBoardView);
        backgroundLayout = findViewById(R.id.backgroundLayout);

        settings = VelteTraApplication.getInstance().getGameServices();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Preferences are loaded before MenuActionsImpl and startGame read settings such as the
        // animation switch.
        settings.loadPreferences();

        menuActions = new MenuActionsImpl(this, settings);

        startGame();

        // The consent dialog comes first; the startup dialog is offered in this onCreate only when
        // no consent dialog was needed.
        if (!showGdprIfNeeded()) showStartupDialog();

        ToolbarHelper.setTitle(R.string.actionBarTitle, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.frontmenu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PremiumManager pm = PremiumManager.getInstance();
        pm.updatePremiumMenuItem(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, CuatroEnLinea.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                return true;
            case R.id.options:
                menuActions.showOptions();
                return true;
            case R.id.about:
                menuActions.showAbout();
                return true;
            case R.id.stats:
                menuActions.showStats();
                return true;
            case R.id.skin:
                menuActions.toggleSkin();
                return true;
            case R.id.premium:
                menuActions.showPremium();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed makes pending callbacks and the posted restart do nothing, and the
        // running AI task is cancelled.
        resumed = false;
        if (aiTask != null) aiTask.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        menuActions.refresh();
        invalidateOptionsMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(boardView!=null)boardView.releaseBoard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PremiumManager.getInstance().incrementDailyCount(this);

        // This must come before playDemoMove, which returns while resumed is false.
        resumed = true;
        // Reloaded on each resume so the theme, buttons and board are refreshed with the current
        // settings.
        settings.loadPreferences();

        applyTheme();

        updateMenuButtons();

        if(boardView!=null) {
            // The game is handed back, since onStop released the renderer; with animation off
            // nothing else would rebuild the still picture.
            boardView.setGameState(game);
            boardView.setAnimated(VelteTraApplication.getInstance().getGameServices().isAnimationEnabled());
        }

        // With animation on, the demo starts again from an empty board each time the screen comes
        // back.
        playDemoMove();

    }

}
