/*
 * Shows the online ranking for one game mode: a global top table, a monthly top table, and the
 * user's own global, current-month and previous-month positions. The page starts with the progress
 * box visible and the ranking hidden. onRankingLoaded accepts only the first result whose mode
 * matches, then swaps the two boxes and fills both tables and the position section. createView
 * must run before any result arrives, because that handler writes into the views createView looks
 * up.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.client.UserEntry;
import app.client.UserProfile;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import ranking.RankingFormatter;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardPage extends OnlinePage {
    private final static int oddRowColor = Color.parseColor("#55000000");
    private final static int evenRowColor = Color.parseColor("#44000000");
    private final static int oddTopRowColor = Color.parseColor("#dd527e37");
    private final static int evenTopRowColor = Color.parseColor("#99527e37");
    private final OnlineGameView navigator;
    private final String mode;
    /**
     * True only for the "xp" mode, which changes score formatting and the label of the monthly
     * title.
     */
    private final boolean isXpMode;
    /**
     * Display density read in createView and used to turn the row padding into pixels.
     */
    private float density;
    private View view;
    private View progressBox;
    private View rankingBox;
    private TableLayout monthTable;
    private TableLayout globalTable;
    private TextView monthlyTitle;
    private TextView yourPositionLabel;
    private TextView positionAbsoluteView;
    private TextView headerLastMonthView;
    private TextView headerMonthView;
    private TextView positionLastMonthView;
    private TextView positionMonthView;
    private UserProfile data;

    public LeaderboardPage(OnlineGameView navigator, String mode) {
        this.navigator = navigator;
        this.mode = mode;
        this.isXpMode = "xp".equals(mode);
    }

    /**
     * Only XP scores are reformatted, with locale digit grouping: "1234567" becomes "1,234,567" in
     * an English locale. A score that does not parse as an int, such as an empty or decimal value,
     * is shown as received.
     */
    private String formatScore(String score) {
        if (!this.isXpMode) return score;
        try {
            int n = Integer.parseInt(score);
            return NumberFormat.getIntegerInstance().format(n);
        }
        catch (Exception ex) {
            return score;
        }
    }

    private void fillTable(List<UserEntry> entries, TableLayout table) {
        // A null list leaves the table as it is. Rows are only ever appended, never cleared, and
        // this relies on onRankingLoaded filling the tables only once.
        if (entries == null) return;
        int index = 0;
        // Three density-independent pixels rounded to the nearest pixel: at density 2.0, 3 * 2 +
        // 0.5 = 6.5, which truncates to 6.
        int padding = (int) (this.density * 3 + 0.5f);

        boolean even = true;
        for (UserEntry data : entries) {
            index++;
            TableRow row = new TableRow(this.view.getContext());
            row.setPadding(padding, padding, padding, padding);
            // The flag starts true, so rows 1, 3 and 5 use the odd colour set and rows 2, 4 and 6
            // the even one. Because index counts from 1, only the first three rows get the top
            // colours.
            if (even) {
                row.setBackgroundColor(index <= 3 ? oddTopRowColor : oddRowColor);
            }
            else {
                row.setBackgroundColor(index <= 3 ? evenTopRowColor : evenRowColor);
            }
            even = !even;

            TextView positionView = new TextView(this.view.getContext());
            TextView nameView = new TextView(this.view.getContext());
            TextView scoreView = new TextView(this.view.getContext());

            positionView.setText(data.getIndex());
            nameView.setText(data.getId());
            scoreView.setText(this.formatScore(data.getScore()));

            positionView.setTextColor(Color.WHITE);
            nameView.setTextColor(Color.WHITE);
            scoreView.setTextColor(Color.WHITE);

            row.addView(positionView);
            row.addView(nameView);
            row.addView(scoreView);

            table.addView(row);
        }
    }

    private void populateTables() {
        this.fillTable(this.data.getTopGlobal(), this.globalTable);
        this.fillTable(this.data.getTopMonth(), this.monthTable);
    }

    private void populateYourPosition() {
        UserEntry absolute = this.data.getOwnGlobal();
        UserEntry month = this.data.getOwnMonth();
        UserEntry previous = this.data.getOwnLastMonth();

        // Without a global entry the user's name is replaced by the no-data text, and each missing
        // entry shows "-" as its position.
        String nickname = absolute == null ? this.view.getContext().getString(R.string.mugs_ranking_no_data) : absolute.getId();
        String template = this.view.getContext().getString(R.string.leaderboard_label_your_position_with_id);
        this.yourPositionLabel.setText(String.format(template, nickname));

        this.positionMonthView.setText(month == null ? "-" : month.getIndex());
        this.positionLastMonthView.setText(previous == null ? "-" : previous.getIndex());
        this.positionAbsoluteView.setText(absolute == null ? "-" : absolute.getIndex());

        // The monthly headings are set only when the profile reports month stats; otherwise they
        // keep the layout's text. The previous month comes from RankingFormatter, and the title
        // uses the XP or skill label depending on the mode.
        if (this.data.hasMonthStats()) {
            int currentMonth = this.data.month;
            int previousMonth = RankingFormatter.previousMonth(currentMonth);
            VelteTraApplication instance = VelteTraApplication.getInstance();

            int labelResId = this.isXpMode ? R.string.leaderboard_label_top_xp_with_month : R.string.leaderboard_label_top_skill_with_month;

            String labelFormat = instance.getString(labelResId);

            this.monthlyTitle.setText(String.format(labelFormat, RankingFormatter.formatMonth(this.data.month)));
            this.headerMonthView.setText(RankingFormatter.formatMonth(currentMonth));
            this.headerLastMonthView.setText(RankingFormatter.formatMonth(previousMonth));
        }
    }

    @Override
    public String getTitle() {
        int rankingResId;
        // Maps the mode to its ranking title: "" is the 6x7 ranking, "mugs7x7" the 7x7 one,
        // "surprise" the unusual boards and "xp" the XP ranking. Any other mode falls back to the
        // app bar title.
        rankingResId = "".equals(this.mode) ? R.string.mugs_ranking_6x7_boards : "mugs7x7".equals(this.mode) ? R.string.mugs_ranking_7x7_boards
                : "surprise".equals(this.mode) ? R.string.mugs_ranking_unusual_boards : "xp".equals(this.mode) ? R.string.mugs_ranking_xp
                : R.string.actionBarTitle;
        VelteTraApplication instance = VelteTraApplication.getInstance();
        return instance.getString(rankingResId);
    }

    @Override
    public View createView(Context context) {
        if (this.view == null) {
            this.view = View.inflate(context, R.layout.mugs_leaderboard, null);

            this.density = context.getResources().getDisplayMetrics().density;

            this.progressBox = this.view.findViewById(R.id.progressBox);
            this.rankingBox = this.view.findViewById(R.id.rankingBox);

            this.globalTable = this.view.findViewById(R.id.ranking_global_table);
            this.monthTable = this.view.findViewById(R.id.ranking_month_table);
            this.monthlyTitle = this.view.findViewById(R.id.labelMonthlyTop);
            this.yourPositionLabel = this.view.findViewById(R.id.labelYourPosition);
            this.positionMonthView = this.view.findViewById(R.id.positionMonth);
            this.positionLastMonthView = this.view.findViewById(R.id.positionLastMonth);
            this.positionAbsoluteView = this.view.findViewById(R.id.positionAbsolute);
            this.headerMonthView = this.view.findViewById(R.id.headerMonth);
            this.headerLastMonthView = this.view.findViewById(R.id.headerLastMonth);

            // INVISIBLE rather than GONE keeps the ranking's space reserved in the layout while
            // the progress box is shown.
            this.rankingBox.setVisibility(View.INVISIBLE);
            this.progressBox.setVisibility(View.VISIBLE);
        }
        return this.view;
    }

    @Override
    public boolean isLoading() {
        // The page reports loading until the first matching ranking has been accepted.
        return this.data == null;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme boardTheme, View content) {
    }

    public String getMode() {
        return this.mode;
    }

    /**
     * A second result, or a result for another mode, is dropped, so the tables are never filled
     * twice.
     */
    public void onRankingLoaded(UserProfile data) {
        // Only the first ranking for this page's mode is shown
        if (this.data != null || !this.mode.equals(data.getMode())) {
            return;
        }
        this.data = data;
        this.rankingBox.setVisibility(View.VISIBLE);
        this.progressBox.setVisibility(View.INVISIBLE);

        this.populateTables();
        this.populateYourPosition();
    }
}
