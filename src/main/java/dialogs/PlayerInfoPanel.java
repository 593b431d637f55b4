/*
 * Keeps a two-player match header in step with the game. The constructor looks up every child view
 * under the given root, hides the star button and the whole panel, and registers itself as the
 * star's click handler. Callers push names, skills, aliases, avatars, chips, score, clocks and
 * turn highlighting through setters that write straight to the views. String fields keep the
 * latest values, so setting one player's info also rewrites that player's stored alias. The online
 * flag decides whether the clocks show the given text, and star taps report the stored second
 * player's id.
 */
package dialogs;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.client.MatchSession;

import com.syneza.veltetra.R;

public class PlayerInfoPanel implements View.OnClickListener {

    /**
     * Each status picks one of the five colour constants below in setTimeText and setTimeInfo.
     */
    public enum TimeStatus {
        ONTIME, WARNING, TIMEOUT, NOT_RUNNING, NOT_SYNCED
    }

    private static final int ON_TIME_COLOR = Color.parseColor("#81D4FA");
    private static final int WARNING_COLOR = Color.parseColor("#FFEB3B");
    private static final int TIMEOUT_COLOR = Color.parseColor("#F44336");
    private static final int NOT_RUNNING_COLOR = Color.parseColor("#455A64");
    private static final int NOT_SYNCED_COLOR = Color.parseColor("#B0BEC5");

    private static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
    /**
     * Alpha AA makes this a partly transparent white, which marks the player who is not on turn.
     */
    private static final int FADED_WHITE_COLOR = Color.parseColor("#AAFFFFFF");

    /**
     * Defaults to false, so until setOnline is called every clock shows the unavailable text in
     * the timeout colour.
     */
    private boolean online;
    private View container;
    private ImageButton starButton;
    private TextView scoreText;
    private TextView timeText;
    private TextView player1InfoText;
    private TextView player2InfoText;
    private TextView player1TimeText;
    private TextView player2TimeText;
    private TextView player1AliasText;
    private TextView player2AliasText;
    private TextView player1SkillText;
    private TextView player2SkillText;
    private ImageView player1Chip;
    private ImageView player2Chip;
    private ImageView avatar1;
    private ImageView avatar2;
    private ImageView leftTurnIndicator;
    private ImageView rightTurnIndicator;
    /**
     * Starts as "", so setting a player's info before any alias writes an empty alias text.
     */
    private String player1InfoValue = "";
    private String player1Skill = "";
    private String player1Alias = "";
    private String player2Name = "";
    private String player2Id = "";
    private String player2Skill = "";
    private String player2Alias = "";
    private String player1Name = "";
    private String player2Handle = "";
    private PlayerClickListener listener;
    private boolean shown;

    public PlayerInfoPanel(View root) {
        container = root.findViewById(R.id.playersInfoLayout);
        player1InfoText = (TextView) root.findViewById(R.id.player1InfoText);
        player2InfoText = (TextView) root.findViewById(R.id.player2InfoText);
        player1AliasText = (TextView) root.findViewById(R.id.player1AliasText);
        player2AliasText = (TextView) root.findViewById(R.id.player2AliasText);
        player1SkillText = (TextView) root.findViewById(R.id.player1SkillText);
        player2SkillText = (TextView) root.findViewById(R.id.player2SkillText);
        player1TimeText = (TextView) root.findViewById(R.id.player1TimeText);
        player2TimeText = (TextView) root.findViewById(R.id.player2TimeText);
        player1Chip = (ImageView) root.findViewById(R.id.miniPlayer1Chip);
        player2Chip = (ImageView) root.findViewById(R.id.miniPlayer2Chip);
        avatar1 = (ImageView) root.findViewById(R.id.avatar1Image);
        avatar2 = (ImageView) root.findViewById(R.id.avatar2Image);
        leftTurnIndicator = (ImageView) root
                .findViewById(R.id.leftTurnIndicator);
        rightTurnIndicator = (ImageView) root
                .findViewById(R.id.rightTurnIndicator);
        scoreText = (TextView) root.findViewById(R.id.scoreInfo);
        timeText = (TextView) root.findViewById(R.id.timeInfo);
        starButton = (ImageButton) root.findViewById(R.id.star);
        // The star stays hidden until setFavorite chooses an icon for it.
        starButton.setVisibility(View.GONE);
        starButton.setClickable(true);
        starButton.setOnClickListener(this);
        shown = false;
        // The panel ends up hidden, and show must be called to reveal it.
        hide();
    }

    /**
     * Status picks the colour only while online. Offline, both text and status are ignored in
     * favour of the unavailable message in the timeout colour. All five statuses are covered, and
     * a null status makes the switch throw.
     */
    private void setTimeText(TextView timeText, String text, TimeStatus status,
                             boolean set) {
        int color = Color.TRANSPARENT;
        switch (status) {
            case ONTIME:
                color = ON_TIME_COLOR;
                break;
            case WARNING:
                color = WARNING_COLOR;
                break;
            case TIMEOUT:
                color = TIMEOUT_COLOR;
                break;
            case NOT_RUNNING:
                color = NOT_RUNNING_COLOR;
                break;
            case NOT_SYNCED:
                color = NOT_SYNCED_COLOR;
                break;
        }
        if (online) {
            timeText.setTextColor(color);
            timeText.setText(text);
        } else {
            timeText.setTextColor(TIMEOUT_COLOR);
            timeText.setText(container.getContext().getText(R.string.online_time_not_available));
        }
        // Visibility is applied in both branches, so offline with set false still hides the clock.
        timeText.setVisibility(set ? View.VISIBLE : View.GONE);
        timeText.invalidate();
    }

    public void setOnline() {
        this.online = true;
    }

    public void setOffline() {
        this.online = false;
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void setFavorite(boolean favorite) {
        if (favorite) {
            starButton.setBackgroundResource(R.drawable.material_favorite_star_on);
        } else {
            starButton.setBackgroundResource(R.drawable.material_favorite_star_off);
        }
        starButton.setVisibility(View.VISIBLE);
    }

    public void setListener(PlayerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Same rules as setTimeText, applied to the shared match clock rather than a player's clock.
     */
    public void setTimeInfo(String text, TimeStatus status, boolean set) {
        int color = Color.TRANSPARENT;
        switch (status) {
            case ONTIME:
                color = ON_TIME_COLOR;
                break;
            case WARNING:
                color = WARNING_COLOR;
                break;
            case TIMEOUT:
                color = TIMEOUT_COLOR;
                break;
            case NOT_RUNNING:
                color = NOT_RUNNING_COLOR;
                break;
            case NOT_SYNCED:
                color = NOT_SYNCED_COLOR;
                break;
        }
        if (online) {
            timeText.setTextColor(color);
            timeText.setText(text);
        } else {
            timeText.setTextColor(TIMEOUT_COLOR);
            timeText.setText(container.getContext().getText(R.string.online_time_not_available));
        }
        timeText.setVisibility(set ? View.VISIBLE : View.GONE);
        timeText.invalidate();
    }

    /**
     * The alias view is rewritten from the stored alias, which stays "" until setPlayer1Alias is
     * called.
     */
    public void setPlayer1Info(String name, String skill) {
        player1InfoValue = name;
        // A null or empty skill becomes "", so null shows blank rather than failing.
        player1Skill = skill != null && skill.length() > 0 ? skill : "";
        player1Name = player1InfoValue;
        player1InfoText.setText(player1Name);
        player1SkillText.setText(player1Skill);
        player1AliasText.setText(player1Alias);
    }

    public void setPlayer1Alias(String alias) {
        // Alias must be non-null since trim is called on it. Surrounding spaces are dropped, so "
        // Ace " shows as "Ace".
        player1Alias = alias.trim();
        player1AliasText.setText(player1Alias);
    }

    public void updatePlayer1Avatar(MatchSession.PlayerState state) {
        // UNKNOWN, NOT_AVAILABLE and QUIT all show the waiting icon, READY_TO_PLAY shows the plain
        // icon, and any other state leaves the image as it was.
        switch (state) {
            case UNKNOWN:
            case NOT_AVAILABLE:
                avatar1.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue_wait);
                break;
            case QUIT:
                avatar1.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue_wait);
                break;
            case READY_TO_PLAY:
                avatar1.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue);
                break;
        }
    }

    /**
     * id is what star taps report. handle is the name that is shown.
     */
    public void setPlayer2Info(String id, String handle, String skill) {
        // Kept only so star taps can report it. The views show the handle.
        player2Id = id;
        player2Handle = handle;
        // Same rule as player one: a null or empty skill becomes "".
        player2Skill = skill != null && skill.length() > 0 ? skill : "";
        player2Name = player2Handle;
        player2InfoText.setText(player2Name);
        player2SkillText.setText(player2Skill);
        player2AliasText.setText(player2Alias);
    }

    public void setPlayer2Alias(String alias) {
        // Must be non-null because trim is called on it.
        player2Alias = alias.trim();
        player2AliasText.setText(player2Alias);
    }

    public void updatePlayer2Avatar(MatchSession.PlayerState state) {
        // Same mapping as player one's avatar, applied to the right-hand image.
        switch (state) {
            case UNKNOWN:
            case NOT_AVAILABLE:
                avatar2.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue_wait);
                break;
            case QUIT:
                avatar2.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue_wait);
                break;
            case READY_TO_PLAY:
                avatar2.setImageResource(R.drawable.oxygen_icons_messenger_dark_blue);
                break;
        }
    }

    /**
     * Left name in full white, right name faded. INVISIBLE hides the other indicator but keeps its
     * space, so the layout doesn't shift between turns.
     */
    public void highlightLeftPlayer() {
        player1InfoText.setTextColor(WHITE_COLOR);
        player2InfoText.setTextColor(FADED_WHITE_COLOR);
        leftTurnIndicator.setVisibility(View.VISIBLE);
        rightTurnIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of highlightLeftPlayer, with the right name bright and only the right indicator
     * shown.
     */
    public void highlightRightPlayer() {
        player1InfoText.setTextColor(FADED_WHITE_COLOR);
        player2InfoText.setTextColor(WHITE_COLOR);
        leftTurnIndicator.setVisibility(View.INVISIBLE);
        rightTurnIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored with no listener. The id is the last one given to
        // setPlayer2Info, or "" before that.
        if (listener != null) {
            listener.onPlayerClicked(player2Id);
        }
    }

    /**
     * No one on turn: both names faded and both indicators hidden.
     */
    public void resetHighlight() {
        player1InfoText.setTextColor(FADED_WHITE_COLOR);
        player2InfoText.setTextColor(FADED_WHITE_COLOR);
        leftTurnIndicator.setVisibility(View.INVISIBLE);
        rightTurnIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Both arguments are drawable resource ids, applied to the left and right chips.
     */
    public void setChipImages(int homeChip, int visitorChip) {
        player1Chip.setImageResource(homeChip);
        player2Chip.setImageResource(visitorChip);
    }

    /**
     * Both clocks share one visibility flag, and each goes through the same online check in
     * setTimeText.
     */
    public void setTimes(String player1Time, TimeStatus status1, String player2Time, TimeStatus status2, boolean visible) {
        setTimeText(player1TimeText, player1Time, status1, visible);
        setTimeText(player2TimeText, player2Time, status2, visible);
    }

    /**
     * Changes only visibility, so the texts and colours from the last setTimes stay in place.
     */
    public void setTimesVisible(boolean visible) {
        player1TimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        player2TimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setScore(int player1Score, int player2Score) {
        // For example, scores 3 and 1 show as "3-1".
        scoreText.setText(Integer.toString(player1Score) + "-" + Integer.toString(player2Score));
    }

    public void setSkillsVisible(boolean visible) {
        player1SkillText.setVisibility(visible ? View.VISIBLE : View.GONE);
        player2SkillText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }
}
