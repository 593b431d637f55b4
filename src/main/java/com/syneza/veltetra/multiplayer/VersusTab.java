/*
 * Shows the screen before an online match: each player's disc, name, code and level line, who
 * moves first, a summary of rounds and turn speed, and a countdown. createView inflates and caches
 * the layout along with its countdown, info and button views. bindPlayers then fills in the
 * players and match details from a PlayerPair and a MatchSession. showCountdown is called with the
 * seconds left and updates the status text. The page always reports itself as loading.
 */
package com.syneza.veltetra.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import app.client.MatchSession;

import ranking.RankingFormatter;

import screens.OnlinePage;

import util.ToolbarHelper;

public class VersusTab extends OnlinePage {
    private View view;
    /**
     * Set in createView; showCountdown writes the status line here.
     */
    private TextView infoText;
    /**
     * Set in createView; shown only while the count of seconds left is positive.
     */
    private TextView countdownText;
    private Button searchAgainButton;

    /**
     * Needs createView to have run, since it looks up views in the cached view. The first mover id
     * must not be null, because equals is called on it.
     */
    private void showMatchInfo(MatchSession session) {
        // The local player moves first when the first mover's id is the local id.
        boolean localFirst = session.getFirstMoverId().equals(session.getLocalId());
        // Turn times at or below 20000 count as fast: 15000 gives the fast text and 30000 the slow
        // one.
        boolean isFast = session.getTurnTime() <= 20000;

        TextView whoGoesFirst = view.findViewById(R.id.who_goes_first);
        whoGoesFirst.setText(localFirst ? R.string.mugs_vs_you_first : R.string.mugs_vs_opponent_first);

        TextView matchDesc = view.findViewById(R.id.match_desc);
        // Exactly one round picks the first rounds string; any other count, such as 0 or 3, picks
        // the second.
        String f = matchDesc.getContext().getString(session.getMaxRounds() == 1
                ? R.string.mugs_custom_rounds_1
                : R.string.mugs_custom_rounds_2);
        // The result is the rounds text and the turn text joined by a comma and a space.
        StringBuilder sb = new StringBuilder();
        sb.append(f);
        sb.append(", ");
        sb.append(matchDesc.getContext().getString(isFast ? R.string.mugs_custom_turn_fast : R.string.mugs_custom_turn_slow));
        matchDesc.setText(sb.toString());
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.mugs_vs_title);
    }

    @Override
    public View createView(Context inflater) {
        // bindPlayers, showCountdown and attachToHost all use this cached view and its fields, so
        // createView must run before any of them.
        if (view == null) {
            view = View.inflate(inflater, R.layout.mu_online_versus, null);
            countdownText = view.findViewById(R.id.starting_counter_text);
            infoText = view.findViewById(R.id.starting_info_text);
            searchAgainButton = view.findViewById(R.id.search_again_button);

            // It starts hidden and bindPlayers decides whether it becomes visible.
            searchAgainButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View row) {
        // Themes every text view on the page by looking each one up in the cached view, so this
        // also needs createView to have run first.
        theme.applyTheme(activity, null, row, new TextView[]{
                view.findViewById(R.id.who_goes_first),
                view.findViewById(R.id.match_desc),
                view.findViewById(R.id.starting_counter_text),
                view.findViewById(R.id.starting_info_text),
                view.findViewById(R.id.vs_text),
                view.findViewById(R.id.player1_name),
                view.findViewById(R.id.player1_code),
                view.findViewById(R.id.player1_level),
                view.findViewById(R.id.player2_name),
                view.findViewById(R.id.player2_code),
                view.findViewById(R.id.player2_level)
        }, true);
    }

    /**
     * Fills in both players and the match info, then shows the search-again button only when
     * canSearchAgain is true.
     */
    public void bindPlayers(PlayerPair players, Resources res, BoardTheme boardTheme,
                            boolean rematchFirstRound, boolean canSearchAgain, MatchSession session,
                            String mode) {
        ImageView p1Piece = view.findViewById(R.id.player1_piece);
        ImageView p2Piece = view.findViewById(R.id.player2_piece);
        // Player 1 always gets the first disc and player 2 the second, whoever moves first.
        p1Piece.setImageResource(boardTheme.getDiscResource(BoardTheme.DiscOwner.DISC_PLAYER_1));
        p2Piece.setImageResource(boardTheme.getDiscResource(BoardTheme.DiscOwner.DISC_PLAYER_2));

        TextView p1Name = view.findViewById(R.id.player1_name);
        TextView p2Name = view.findViewById(R.id.player2_name);
        TextView p1Code = view.findViewById(R.id.player1_code);
        TextView p2Code = view.findViewById(R.id.player2_code);
        TextView p1Level = view.findViewById(R.id.player1_level);
        TextView p2Level = view.findViewById(R.id.player2_level);
        p1Name.setText(players.player1.name);
        p2Name.setText(players.player2.name);
        p1Code.setText(players.player1.code);
        p2Code.setText(players.player2.code);

        // An empty rating gives an empty level line; the rating must not be null.
        String levelTxtP1 = players.player1.skill.rating.length() > 0 ?
                String.format(view.getContext().getString(R.string.online_skill_level_string), players.player1.skill.rating) : "";
        String levelTxtP2 = players.player2.skill.rating.length() > 0 ?
                String.format(view.getContext().getString(R.string.online_skill_level_string), players.player2.skill.rating) : "";

        // positionStr takes the xp, the formatted month, the monthly rating and the rating, in
        // that order. Example: a rating of "1500" with month 0 keeps the plain level text, while
        // month 3 discards that text and formats these four values instead.
        String positionStr = view.getContext().getString(R.string.mugs_versus_skills);
        // A known month replaces the plain level text with the rating, the month's name, the
        // monthly rating and the xp.
        if (players.player1.skill.month > 0) {
            levelTxtP1 = String.format(positionStr, players.player1.skill.xp, RankingFormatter.formatMonth(players.player1.skill.month), players.player1.skill.monthlyRating, players.player1.skill.rating);
        }
        if (players.player2.skill.month > 0) {
            levelTxtP2 = String.format(positionStr, players.player2.skill.xp, RankingFormatter.formatMonth(players.player2.skill.month), players.player2.skill.monthlyRating, players.player2.skill.rating);
        }

        p1Level.setText(ToolbarHelper.fromHtml(levelTxtP1));
        p2Level.setText(ToolbarHelper.fromHtml(levelTxtP2));

        showMatchInfo(session);

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the screen does
        // not shift when the button appears.
        searchAgainButton.setVisibility(canSearchAgain ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Example: 5 sets the starting text and formats 5 into the counter; 0 or any negative value
     * switches to the starting-match text and hides the counter. Needs createView first, because
     * infoText and countdownText are set there.
     */
    public void showCountdown(int secondsLeft) {
        if (secondsLeft > 0) {
            infoText.setText(R.string.online_matchmaking_starting_text);
            String startText = String.format(view.getContext().getString(R.string.online_matchmaking_starting), secondsLeft);
            countdownText.setText(startText);
            countdownText.setVisibility(View.VISIBLE);
        } else {
            infoText.setText(R.string.online_matchmaking_starting_match);
            countdownText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Groups the two players for bindPlayers: player1 fills the player1 views and the first disc,
     * and player2 fills the player2 views and the second disc.
     */
    static class PlayerPair {
        final PlayerInfo player1;
        final PlayerInfo player2;

        public PlayerPair(PlayerInfo player1, PlayerInfo player2) {
            this.player1 = player1;
            this.player2 = player2;
        }
    }

    /**
     * Immutable display data for one player; skill supplies the ratings, month and xp used for the
     * level line.
     */
    static class PlayerInfo {
        final String name;
        final String code;
        final MatchSession.PlayerProfile skill;

        public PlayerInfo(String name, String code, MatchSession.PlayerProfile skill) {
            this.name = name;
            this.code = code;
            this.skill = skill;
        }
    }
}
