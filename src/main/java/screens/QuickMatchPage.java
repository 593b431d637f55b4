/*
 * Lists three quick-match cards, one per game mode; playing a card calls navigator.startQuickMatch
 * with its mode string. Each card's description is the mode's text plus an HTML availability line
 * built from the GameRating whose game name matches the card's extra string. Ratings arrive
 * through setGames and are applied by refreshCards, which also runs on onShow, so ratings set
 * before createView appear when the page is next shown.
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

import app.client.GameRating;

import java.util.ArrayList;
import java.util.List;

public class QuickMatchPage extends OnlinePage {
    private final OnlineGameView navigator;
    /**
     * Built in createView and null until then; refreshCards checks the adapter before touching
     * these.
     */
    private List<MugCard> cards;
    private ArrayAdapter<MugCard> adapter;
    private View listView;
    /**
     * Latest ratings from setGames; null makes findGame return null and refreshCards return at
     * once.
     */
    private List<GameRating> games;

    public QuickMatchPage(OnlineGameView navigator) {
        this.navigator = navigator;
    }

    /**
     * Buckets of verified user counts; NO_DATA is used when no rating exists for a mode.
     */
    private enum Availability {
        VERY_FEW, FEW, SOME, MANY, NO_DATA
    }


    private List<MugCard> buildCards(Context context) {
        List<MugCard> cards = new ArrayList<MugCard>();
        // Each card's extra is the same mode string it starts, so refreshCards can match the card
        // to a GameRating. The initial descriptions are built with a null rating, which gives an
        // empty availability text.
        MugCard sevenBySevenCard = new MugCard(context, R.string.mugs_fast_7x7_two, describeMode("mugs7x7", null), R.string.mugs_card_play, R.drawable.oxygen_icons_quick, new Runnable() {
            @Override
            public void run() {
                navigator.startQuickMatch("mugs7x7", false);
            }
        }).setExtra("mugs7x7");
        MugCard sixBySevenCard = new MugCard(context, R.string.mugs_legacy_classic6x7, describeMode("", null), R.string.mugs_card_play, R.drawable.oxygen_icons_quick, new Runnable() {
            @Override
            public void run() {
                navigator.startQuickMatch("", false);
            }
        }).setExtra("");
        MugCard surpriseCard = new MugCard(context, R.string.mugs_surprise, describeMode("surprise", null), R.string.mugs_card_play, R.drawable.oxygen_icons_quick, new Runnable() {
            @Override
            public void run() {
                navigator.startQuickMatch("surprise", false);
            }
        }).setExtra("surprise");

        // This list order (6x7, 7x7, surprise) differs from the construction order and is what the
        // adapter shows.
        cards.add(sixBySevenCard);
        cards.add(sevenBySevenCard);
        cards.add(surpriseCard);
        return cards;
    }

    /**
     * Linear search that returns the first rating whose game equals mode, or null when no ratings
     * are set or none match.
     */
    private GameRating findGame(String mode) {
        if (games == null) {
            return null;
        }
        for (GameRating game : games) {
           if (mode.equals(game.getGame())) {
               return game;
           }
        }
        return null;
    }

    private String describeMode(String mode, GameRating gameRating) {
        Context context = VelteTraApplication.getInstance();
        String description = context.getString(modeDescriptionRes(mode));
        Availability availability = availability(gameRating);
        String availabilityMessage = availabilityText(availability);
        // The availability line is appended after a <br> as bold text in a font tag; with NO_DATA
        // the text is empty and the colour is the final fallback.
        description += String.format("<br><font color=\"%s\"><b>%s</b></font>", availabilityColor(availability), availabilityMessage);
        return description;
    }

    private int modeDescriptionRes(String mode) {
        if ("fast7x7".equals(mode)) return R.string.mugs_legacy_7x7_desc;
        if ("".equals(mode)) return R.string.mugs_legacy_6x7_desc;
        if ("surprise".equals(mode)) return R.string.mugs_surprise_desc;
        if ("mugs7x7".equals(mode)) return R.string.mugs_fast_7x7_two_desc;
        return 0;
    }

    /**
     * Thresholds are strict: 17 or more verified users gives MANY, 8–16 SOME, 3–7 FEW and 0–2
     * VERY_FEW.
     */
    private Availability availability(GameRating gameRating) {
       if (gameRating == null) return Availability.NO_DATA;

       if (gameRating.getVerifiedUserCount() > 16) return Availability.MANY;
       if (gameRating.getVerifiedUserCount() > 7) return Availability.SOME;
       if (gameRating.getVerifiedUserCount() > 2) return Availability.FEW;
       return Availability.VERY_FEW;
    }

    private String availabilityColor(Availability availability) {
        if (availability == Availability.MANY) return "#2196F3";
        if (availability == Availability.SOME) return "#FFAB40";
        if (availability == Availability.FEW) return "#CDDC39";
        if (availability == Availability.VERY_FEW) return "#B0BEC5";

        // NO_DATA has no branch of its own and ends here, with the same colour as VERY_FEW.
        return "#B0BEC5";
    }

    private String availabilityText(Availability availability) {
        switch (availability) {
            case MANY:
                return VelteTraApplication.getInstance().getString(R.string.mugs_qlist_many);
            case SOME:
                return VelteTraApplication.getInstance().getString(R.string.mugs_qlist_some);
            case FEW:
                return VelteTraApplication.getInstance().getString(R.string.mugs_qlist_few);
            case VERY_FEW:
                return VelteTraApplication.getInstance().getString(R.string.mugs_qlist_very_few);
            // default is grouped with NO_DATA, so any other value also yields an empty string.
            default:
            case NO_DATA:
                return "";
        }
    }

    /**
     * Cards without a matching rating keep their previous description; the adapter is notified
     * once, after all cards are updated.
     */
    private void refreshCards() {
        if (games == null || adapter == null) return;
        for (MugCard card : cards) {
            if (card.getExtra() == null) continue;
            GameRating game = findGame(card.getExtra());
            if (game == null) continue;
            // game.getGame() equals the card's extra here, so the card keeps its own mode text
            // alongside the new availability.
            card.setShortDescription(describeMode(game.getGame(), game));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.quickmatch_modes);
    }

    @Override
    public View createView(Context context)  {
        // Built once; setScrollbarFadingEnabled(false) keeps the list's scrollbar from fading out.
        if (listView == null) {
            listView = View.inflate(context, R.layout.mu_online_list, null);
            ListView list = listView.findViewById(R.id.onlineMenuList);
            list.setScrollbarFadingEnabled(false);
            cards = buildCards(context);
            adapter = new CardAdapter(context, cards);
            list.setAdapter(adapter);
        }
        return listView;
    }

    @Override
    public boolean isLoading() {
        return false;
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
     * Stores the list as given and refreshes at once; before createView the refresh returns early,
     * and onShow applies the list later.
     */
    public void setGames(List<GameRating> games) {
        this.games = games;
        refreshCards();
    }
}
