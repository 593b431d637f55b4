/*
 * Lets the player choose opponent, side, ruleset and board size for a custom game. It shows a
 * board preview that cannot be touched, and it starts the game with those choices. loadSettings
 * reads each choice from the default shared preferences into fields, builds the preview GameState
 * and binds the four buttons. Each selection dialog writes its pick back to the field, the button
 * label and the same preference key, and the size and ruleset dialogs also rebuild the preview.
 * The board view gets the state in onStart and releases it in onStop, while the skin and a random
 * tip are reapplied on every resume.
 */
package com.syneza.veltetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.OptionSelectorAdapter;
import com.syneza.veltetra.ui.board.FourBoardView;

import ads.PremiumManager;
import dialogs.OptionItem;
import util.ToolbarHelper;

import java.util.Random;

public class CustomizeActivity extends AppCompatActivity {
    /**
     * Tip texts; showRandomTip picks one of these eight at random on each resume.
     */
    private static final int[] TIP_STRINGS = {
            R.string.customize_tip,
            R.string.customize_tip_2,
            R.string.customize_tip_3,
            R.string.customize_tip_4,
            R.string.customize_tip_5,
            R.string.customize_tip_6,
            R.string.customize_tip_7,
            R.string.customize_tip_8,
    };

    /**
     * The four choice buttons that get the skin's button background in applyButtonBackgrounds.
     */
    private static final int[] BUTTON_IDS = {
            R.id.CustomizeRulesButton,
            R.id.CustomizeVsButton,
            R.id.CustomizeSideButton,
            R.id.CustomizeGameButton
    };

    /**
     * Created in onCreate, so showRandomTip must not run before onCreate.
     */
    private Random random;

    /**
     * Defaults match the preference defaults read in loadSettings, so a first launch shows a 6 by
     * 7 board, opponent 3, side 2 and ruleset 0.
     */
    private int rows = 6;
    private int cols = 7;
    /**
     * Opponent code as stored under sg_opponent; the dialog offers 0 to 5.
     */
    private int opponent = 3;
    /**
     * 0 plays first, 1 plays second, and any other value, 2 by default, alternates.
     */
    private int side = 2;
    /**
     * Ruleset code 0 to 3, chosen in showRulesetDialog and used both for the preview moves and the
     * launched game.
     */
    private int ruleset = 0;

    private Button rulesButton;
    private Button vsButton;
    private Button sideButton;
    private Button gameButton;
    private FourBoardView boardView;
    private GameState gameState;
    private BoardTheme skinManager;
    
    /**
     * Set from the selectOpponent extra; onResume consumes it once to open the opponent dialog.
     */
    private boolean pendingOpponentPick = false;

    private String rulesetLabel(int value) {
        // Codes other than 1, 2 and 3, including 0, fall through to the normal ruleset label.
        if (value == 1) return getString(R.string.custom_ruleset_dont_connect);
        if (value == 2) return getString(R.string.custom_ruleset_fill_all);
        if (value == 3) return getString(R.string.custom_ruleset_pop_out);
        return getString(R.string.custom_ruleset_normal);
    }

    /**
     * The preview's moves for each ruleset, as GameState.setup reads them. A value outside 0 to 3
     * gives an empty string.
     */
    private String previewMoves(int value) {
        if (value == 0) return "1,4,1,2,1,3,1";
        if (value == 1) return "0,2,0,2,0,2,1,3,1,4,1";
        if (value == 2) return "1,0,1,0,1,0,1,0,3,2,3,2,3,2,3,2";
        if (value == 3) return "1,2,3,4,1,5,2,3,4,5,3,5";
        return "";
    }

    /**
     * Code 3 has no explicit branch and, like any unknown code, gets the normal opponent label; 5
     * maps to advanced and 4 to hard.
     */
    private String opponentLabel(int value) {
        if (value == 0) return getString(R.string.custom_vs_player2);
        if (value == 1) return getString(R.string.custom_vs_dumb);
        if (value == 2) return getString(R.string.custom_vs_easy);
        if (value == 5) return getString(R.string.custom_vs_advanced);
        if (value == 4) return getString(R.string.custom_vs_hard);
        return getString(R.string.custom_vs_normal);
    }

    // Board sizes are encoded as rows * 10 + cols.
    private int[] splitBoardSize(int value) {
        return new int[] { value / 10, value % 10 };
    }

    /**
     * Any pair not listed, such as 7 by 9 or an unexpected stored size, falls back to the 7 by 9
     * label.
     */
    private String boardSizeLabel(int r, int c) {
        if (r == 6 && c == 7) return getString(R.string.custom_6_7);
        if (r == 6 && c == 8) return getString(R.string.custom_6_8);
        if (r == 7 && c == 7) return getString(R.string.custom_7_7);
        if (r == 7 && c == 8) return getString(R.string.custom_7_8);
        if (r == 8 && c == 8) return getString(R.string.custom_8_8);
        return getString(R.string.custom_7_9);
    }

    private String sideLabel(int value) {
        if (value == 0) return getString(R.string.custom_side_first);
        if (value == 1) return getString(R.string.custom_side_second);
        return getString(R.string.custom_side_alternate);
    }

    /**
     * Maps the ruleset code to the variant passed to GameState.setup; 0, 1 and 3 pass through and
     * every other value becomes 2, so a stray stored 7 previews as ruleset 2.
     */
    private int rulesetVariant(int value) {
        if (value == 0) return 0;
        if (value == 1) return 1;
        if (value == 3) return 3;
        return 2;
    }

    /**
     * Only ruleset 3 is gated: non-premium users can pick 0, 1 and 2, and the ruleset dialog shows
     * the premium dialog instead for 3.
     */
    private boolean canUseRuleset(int value) {
        return PremiumManager.getInstance().isPremium() || value != 3;
    }

    /**
     * Asks the controller to save the skin, then reapplies the theme, which applySkin reads back
     * from the controller.
     */
    private void nextSkin() {
        AppController controller = VelteTraApplication.getInstance().getGameServices();
        controller.saveSkin();
        applySkin();
    }

    private void readIntent(Intent intent) {
        // A missing extra reads as false, so a later intent without it clears a pending pick that
        // has not been shown yet.
        pendingOpponentPick = intent.getBooleanExtra("selectOpponent", false);
    }

    private void loadSettings() {
        // Each choice is read from its own key; these keys are the same ones the dialogs write, so
        // choices survive restarts.
        rows = PreferenceManager.getDefaultSharedPreferences(this).getInt("sg_rows", 6);
        cols = PreferenceManager.getDefaultSharedPreferences(this).getInt("sg_cols", 7);
        side = PreferenceManager.getDefaultSharedPreferences(this).getInt("sg_side", 2);
        opponent = PreferenceManager.getDefaultSharedPreferences(this).getInt("sg_opponent", 3);
        ruleset = PreferenceManager.getDefaultSharedPreferences(this).getInt("sg_rules", 0);
        gameState = new GameState();
        // The preview uses the stored board size with the sample moves for the stored ruleset; the
        // ruleset and size dialogs repeat this call to rebuild it.
        gameState.setup(rows, cols, previewMoves(ruleset), 1, rulesetVariant(ruleset));
        AppController controller = VelteTraApplication.getInstance().getGameServices();
        skinManager = controller.getThemeSettings();

        // The layout is handed to this helper before any of the view lookups below, which need its
        // views.
        ToolbarHelper.setupToolbar(R.layout.activity_customize, R.id.app_toolbar, this);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        View panel = findViewById(R.id.customizeButtonPanel);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        if (lp != null) {
            // In landscape the button panel sits at the right edge beside the board; in portrait
            // it is centred horizontally. Without layout params the panel keeps its XML placement.
            lp.addRule(landscape ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
            panel.setLayoutParams(lp);
        }

        boardView = (FourBoardView) findViewById(R.id.board);
        // The preview is display-only: no touch, no sound.
        boardView.setCentered(false);
        boardView.alignTop();
        boardView.setTouchable(false);
        boardView.setSoundEffectsEnabled(false);

        // Each button shows the label for the loaded value, so the screen reflects the saved
        // choices before any dialog opens.
        vsButton = (Button) findViewById(R.id.CustomizeVsButton);
        vsButton.setText(opponentLabel(opponent));
        gameButton = (Button) findViewById(R.id.CustomizeGameButton);
        gameButton.setText(boardSizeLabel(rows, cols));
        sideButton = (Button) findViewById(R.id.CustomizeSideButton);
        sideButton.setText(sideLabel(side));
        rulesButton = (Button) findViewById(R.id.CustomizeRulesButton);
        rulesButton.setText(rulesetLabel(ruleset));

        ToolbarHelper.setTitle(R.string.customize_title, this);
    }

    /**
     * Uses skinManager cached in loadSettings, so it needs loadSettings to have run first.
     */
    private void applyButtonBackgrounds() {
        for (int id : BUTTON_IDS) {
            findViewById(id).setBackgroundResource(skinManager.getButtonResource());
        }
    }

    /**
     * Reads the theme from the controller again rather than the cached field, so a skin saved
     * through nextSkin takes effect at once.
     */
    private void applySkin() {
        View background = findViewById(R.id.backgroundLayout);
        BoardTheme theme = VelteTraApplication.getInstance().getGameServices().getThemeSettings();
        theme.applyTheme(this, boardView, background, null, theme.hasSolidBackground());
        applyButtonBackgrounds();
    }

    /**
     * Skips when the board view is not bound yet; postInvalidate queues the redraw for the UI
     * thread.
     */
    private void refreshBoard() {
        if (boardView != null) {
            boardView.setGameState(gameState);
            boardView.postInvalidate();
        }
    }

    private void showOpponentDialog() {
        // Shown in this order: 5 (advanced) comes before 4 (pro). Each item carries its code, and
        // the click handler stores that code, not the list index.
        final OptionItem[] opponents = {
            new OptionItem(getString(R.string.custom_player_share_screen), getString(R.string.custom_player_share_screen_desc), 0),
            new OptionItem(getString(R.string.custom_player_novice), getString(R.string.custom_player_novice_desc), 1),
            new OptionItem(getString(R.string.custom_player_beginner), getString(R.string.custom_player_beginner_desc), 2),
            new OptionItem(getString(R.string.custom_player_occasional), getString(R.string.custom_player_occasional_desc), 3),
            new OptionItem(getString(R.string.custom_player_advanced), getString(R.string.custom_player_advanced_desc), 5),
            new OptionItem(getString(R.string.custom_player_pro), getString(R.string.custom_player_pro_desc), 4)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customize_pick_opponent);
        // The adapter gets the current code so it can mark the current choice; the handler stores
        // the picked code, relabels the button and persists it.
        builder.setAdapter(new OptionSelectorAdapter(this, opponents, opponent), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                opponent = opponents[which].value;
                vsButton.setText(opponentLabel(opponent));
                PreferenceManager.getDefaultSharedPreferences(CustomizeActivity.this).edit().putInt("sg_opponent", opponent).apply();
            }
        });
        builder.create().show();
    }

    private void showRulesetDialog() {
        final OptionItem[] rulesets = {
            new OptionItem(getString(R.string.custom_ruleset_normal), getString(R.string.custom_ruleset_normal_desc), 0),
            new OptionItem(getString(R.string.custom_ruleset_dont_connect), getString(R.string.custom_ruleset_dont_connect_desc), 1),
            new OptionItem(getString(R.string.custom_ruleset_fill_all), getString(R.string.custom_ruleset_fill_all_desc), 2),
            new OptionItem(getString(R.string.custom_ruleset_pop_out), getString(R.string.custom_ruleset_pop_out_desc), 3)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customize_pick_ruleset);
        builder.setAdapter(new OptionSelectorAdapter(this, rulesets, ruleset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A gated ruleset leaves field, label, preference and preview unchanged and only
                // shows the premium dialog.
                if (canUseRuleset(rulesets[which].value)) {
                    ruleset = rulesets[which].value;
                    rulesButton.setText(rulesetLabel(ruleset));
                    PreferenceManager.getDefaultSharedPreferences(CustomizeActivity.this).edit().putInt("sg_rules", ruleset).apply();
                    // Rebuilds the preview with the board's current size and the new ruleset's
                    // sample moves; requestLayout is called as well as invalidate because the
                    // board is reset with new content.
                    gameState.setup(gameState.getRows(), gameState.getColumns(), previewMoves(ruleset), 1, rulesetVariant(ruleset));
                    boardView.setGameState(gameState);
                    boardView.requestLayout();
                    boardView.invalidate();
                } else {
                    PremiumManager.getInstance().showPremiumDialog(CustomizeActivity.this);
                }
            }
        });
        builder.create().show();
    }

    private void showSideDialog() {
        // Alternate is listed first even though its code is 2; the stored value is the item's
        // code, so list order does not matter.
        final OptionItem[] sides = {
            new OptionItem(getString(R.string.custom_side_alternate), getString(R.string.custom_side_alternate_desc), 2),
            new OptionItem(getString(R.string.custom_side_first), getString(R.string.custom_side_first_desc), 0),
            new OptionItem(getString(R.string.custom_side_second), getString(R.string.custom_side_second_desc), 1)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customize_pick_side);
        builder.setAdapter(new OptionSelectorAdapter(this, sides, side), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                side = sides[which].value;
                sideButton.setText(sideLabel(side));
                PreferenceManager.getDefaultSharedPreferences(CustomizeActivity.this).edit().putInt("sg_side", side).apply();
            }
        });
        builder.create().show();
    }

    private void showBoardSizeDialog() {
        // Each size is encoded as rows * 10 + cols, for example 79 for 7 rows and 9 columns; this
        // needs single-digit row and column counts.
        final OptionItem[] sizes = {
            new OptionItem(getString(R.string.custom_6_7), getString(R.string.custom_6_7_desc), 67),
            new OptionItem(getString(R.string.custom_6_8), getString(R.string.custom_6_8_desc), 68),
            new OptionItem(getString(R.string.custom_7_7), getString(R.string.custom_7_7_desc), 77),
            new OptionItem(getString(R.string.custom_7_8), getString(R.string.custom_7_8_desc), 78),
            new OptionItem(getString(R.string.custom_8_8), getString(R.string.custom_8_8_desc), 88),
            new OptionItem(getString(R.string.custom_7_9), getString(R.string.custom_7_9_desc), 79)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customize_pick_game);
        // The current size is encoded the same way, for example 6 * 10 + 7 = 67, so the adapter
        // can match it to an item.
        builder.setAdapter(new OptionSelectorAdapter(this, sizes, rows * 10 + cols), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Splitting 79 gives rows 7 and cols 9, which then relabel the button, rebuild the
                // preview for the current ruleset and are stored under two separate keys.
                int[] size = splitBoardSize(sizes[which].value);
                rows = size[0];
                cols = size[1];
                gameButton.setText(boardSizeLabel(rows, cols));
                gameState.setup(rows, cols, previewMoves(ruleset), 1, rulesetVariant(ruleset));
                boardView.setGameState(gameState);
                boardView.requestLayout();
                boardView.invalidate();
                PreferenceManager.getDefaultSharedPreferences(CustomizeActivity.this).edit().putInt("sg_rows", rows).apply();
                PreferenceManager.getDefaultSharedPreferences(CustomizeActivity.this).edit().putInt("sg_cols", cols).apply();
            }
        });
        builder.create().show();
    }

    private void showRandomTip() {
        TextView textView = (TextView) findViewById(R.id.tip);
        // nextInt(8) returns 0 to 7, so every entry of the array can be chosen.
        textView.setText(TIP_STRINGS[random.nextInt(TIP_STRINGS.length)]);
        // Fades the tip from fully transparent to opaque over two seconds.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(2000);
        textView.startAnimation(animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Created before loadSettings and before any resume, since showRandomTip uses it.
        random = new Random();
        loadSettings();
        // Read after loadSettings; the flag it sets is acted on in onResume, which follows
        // onCreate.
        readIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.customize_menu, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity gets the new flag here; onResume, which follows, then opens the
        // opponent dialog if it is set.
        readIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP finishes the activities above an existing main screen in the task instead
            // of stacking a new one on top.
            Intent intent = new Intent(CustomizeActivity.this, CuatroEnLinea.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.skin) {
            nextSkin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts the game screen with the current choices as intent extras and an empty move list.
     */
    public void onPlay(View view) {
        Intent intent = new Intent(CustomizeActivity.this, InGameActivity.class);
        intent.putExtra("com.syneza.games.veltetra.GameType", 0);
        intent.putExtra("com.syneza.games.veltetra.Rows", rows);
        intent.putExtra("com.syneza.games.veltetra.Cols", cols);
        intent.putExtra("com.syneza.games.veltetra.Opponent", opponent);
        intent.putExtra("com.syneza.games.veltetra.GameType", ruleset);
        intent.putExtra("com.syneza.games.veltetra.SidePolicy", side);
        intent.putExtra("com.syneza.games.veltetra.Moves", "");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a skin changed on another screen shows up on return.
        applySkin();
        showRandomTip();
        // The flag is cleared before the dialog opens, so later resumes do not open it again.
        if (pendingOpponentPick) {
            pendingOpponentPick = false;
            showOpponentDialog();
        }
    }

    /**
     * Shared click handler for the four choice buttons; it tells them apart by comparing the view
     * with the buttons bound in loadSettings.
     */
    public void onShowSelection(View view) {
        if (view == vsButton) {
            showOpponentDialog();
        } else if (view == sideButton) {
            showSideDialog();
        } else if (view == rulesButton) {
            showRulesetDialog();
        } else if (view == gameButton) {
            showBoardSizeDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with releaseBoard in onStop: the preview state is attached again each time the
        // screen becomes visible.
        refreshBoard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (boardView != null) {
            boardView.releaseBoard();
        }
    }
}
