/*
 * Lists a help card and four ranking cards (XP and three board modes); each ranking card calls
 * navigator.openLeaderboard with its extra string. setRankings stores the Rating list and an
 * optional pair of month numbers. refreshCards then rewrites each ranking card's description from
 * the global, monthly and previous-month scores, found by name and category. The page reports
 * loading until a non-null ranking list arrives, and rankings set before createView are applied
 * when onShow refreshes.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import app.client.Rating;

import java.text.DateFormatSymbols;
import java.util.LinkedList;
import java.util.List;

public class RankingPage extends OnlinePage {
    private final OnlineGameView navigator;
    private List<Rating> rankings;
    private List<MugCard> cards;
    private ArrayAdapter<MugCard> adapter;
    private View root;
    /**
     * Month numbers from setRankings, used 1-based; the initial -1 means no month names are shown.
     */
    private int monthStart = -1;
    private int monthEnd = -1;

    public RankingPage(OnlineGameView navigator) {
        this.navigator = navigator;
    }

    private List<MugCard> buildCards(Context context) {
        List<MugCard> cards = new LinkedList<MugCard>();
        // The help card has no extra and no action, so refreshCards skips it and its short text
        // never changes.
        MugCard helpCard = new MugCard(context, R.string.mugs_ranking_xp_intro, R.string.mugs_ranking_xp_short,
                R.string.mugs_card_read_more, 0, null).setFullDescriptionRes(context, R.string.mugs_ranking_xp_expanded);
        // Ranking cards show a loading text until refreshCards replaces it; the extra is both the
        // leaderboard key and the Rating name looked up.
        MugCard xpCard = new MugCard(context, R.string.mugs_ranking_xp, R.string.mugs_ranking_loading,
                R.string.mugs_card_view_rank, R.drawable.oxygen_icons_stats, new Runnable() {
            @Override
            public void run() {
                navigator.openLeaderboard("xp");
            }
        }).setExtra("xp");
        MugCard sevenBySevenCard = new MugCard(context, R.string.mugs_ranking_7x7_boards, R.string.mugs_ranking_loading,
                R.string.mugs_card_view_rank, R.drawable.oxygen_icons_stats, new Runnable() {
            @Override
            public void run() {
                navigator.openLeaderboard("mugs7x7");
            }
        }).setExtra("mugs7x7");
        MugCard surpriseCard = new MugCard(context, R.string.mugs_ranking_unusual_boards, R.string.mugs_ranking_loading,
                R.string.mugs_card_view_rank, R.drawable.oxygen_icons_stats, new Runnable() {
            @Override
            public void run() {
                navigator.openLeaderboard("surprise");
            }
        }).setExtra("surprise");
        MugCard sixBySevenCard = new MugCard(context, R.string.mugs_ranking_6x7_boards, R.string.mugs_ranking_loading,
                R.string.mugs_card_view_rank, R.drawable.oxygen_icons_stats, new Runnable() {
            @Override
            public void run() {
                navigator.openLeaderboard("");
            }
        }).setExtra("");

        // Display order: help, XP, 6x7, 7x7, surprise.
        cards.add(helpCard);
        cards.add(xpCard);
        cards.add(sixBySevenCard);
        cards.add(sevenBySevenCard);
        cards.add(surpriseCard);
        return cards;
    }

    /**
     * Returns the first matching non-null score. "-" means no data, whether the list is null,
     * nothing matches or every match has a null score.
     */
    private String findStat(String game, String category, List<Rating> rankings) {
        if (rankings == null) {
            return "-";
        }
        for (Rating stat : rankings) {
            if (game.equals(stat.getName()) &&
                    category.equals(stat.getCategory()) &&
                    stat.getScore() != null) {
                return stat.getScore();
            }
        }
        return "-";
    }

    private void refreshCards() {
        String [] months;
        // Both months must be positive; if either is not, every card uses the format without month
        // names.
        boolean showMonths = monthStart > 0 && monthEnd > 0;
        if (rankings != null && adapter != null) {
            for (MugCard card : cards) {
                if (card.getExtra() == null) continue;
                boolean xpCard = "xp".equals(card.getExtra());
                // The XP card uses the categories xp, xpmth and xplstmth; board cards use glb, mth
                // and lstmth.
                String score = findStat(card.getExtra(), xpCard ? "xp" : "glb", rankings);
                String monthlyScore = findStat(card.getExtra(), xpCard ? "xpmth" : "mth", rankings);
                String monthlyOldScore = findStat(card.getExtra(), xpCard ? "xplstmth" : "lstmth", rankings);
                // Only the global score decides the no-data text; a card with no global score
                // shows no monthly scores even if they exist.
                if ("-".equals(score)) {
                    card.setShortDescription(VelteTraApplication.getInstance().getString(R.string.mugs_ranking_no_data));
                } else {
                    if (showMonths == false) {
                        // Monthly scores that were not found still appear in the text as "-".
                        card.setShortDescription(String.format(VelteTraApplication.getInstance().getString(R.string.mugs_ranking_skills), score, monthlyScore, monthlyOldScore));
                    } else {
                        String coloredMonthlyScoreFormat;
                        if (xpCard) {
                            coloredMonthlyScoreFormat =  VelteTraApplication.getInstance().getString(R.string.mugs_ranking_xp_with_months);
                        } else {
                            coloredMonthlyScoreFormat =  VelteTraApplication.getInstance().getString(R.string.mugs_ranking_skills_with_months);
                        }
                        // getMonths gives default-locale names with January at index 0, so month 3
                        // maps to months[2], March.
                        months = new DateFormatSymbols().getMonths();
                        // Arguments in order: global score, then start month name with the monthly
                        // score, then end month name with the previous-month score.
                        card.setShortDescription(String.format(coloredMonthlyScoreFormat, score, months[monthStart - 1], monthlyScore, months[monthEnd -1], monthlyOldScore));
                    }

                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.ranking);
    }

    @Override
    public View createView(Context context)  {
        if (root == null) {
            root = View.inflate(context, R.layout.mu_online_list, null);
            ListView list = root.findViewById(R.id.onlineMenuList);
            cards = buildCards(context);
            adapter = new CardAdapter(context, cards) ;
            list.setAdapter(adapter);
        }
        return root;
    }

    @Override
    public boolean isLoading() {
        // True until setRankings supplies a non-null list; passing null puts the page back into
        // loading.
        return rankings == null;
    }

    @Override
    public void onShow() {
        refreshCards();
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View root) {
        theme.applyTheme(activity, null, root, new TextView[0], true);
    }

    /**
     * Before createView the adapter is null and refreshCards does nothing; onShow applies the
     * stored values later.
     */
    public void setRankings(List<Rating> rankings, int monthStart, int monthEnd) {
        this.rankings = rankings;
        this.monthStart = monthStart;
        this.monthEnd = monthEnd;
        refreshCards();
    }
}
