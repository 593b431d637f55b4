/*
 * Shows the main online menu as a list of cards whose actions each call into the controller. The
 * news and account cards are kept in fields so their text can change after the list is built.
 * createView builds the cards once and caches the view. onShow then calls refreshNews, which
 * copies stored news text onto the news card, and updateAccountDesc rewords the account card from
 * the current public-id state. Both methods notify the adapter so the list redraws.
 */
package com.syneza.veltetra.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import java.util.ArrayList;
import java.util.List;

import ads.PremiumManager;

import screens.CardAdapter;
import screens.MugCard;
import screens.OnlinePage;

public class OnlineMenuTab extends OnlinePage {
    private final OnlineGameView controller;
    private View view;
    private CardAdapter adapter;
    /**
     * Kept so that refreshNews can replace its text after the list exists.
     */
    private MugCard newsCard;
    /**
     * Stays null until buildItems runs; updateAccountDesc checks for that.
     */
    private MugCard accountCard;

    public OnlineMenuTab(OnlineGameView controller) {
        this.controller = controller;
    }

    private List<MugCard> buildItems(Context context) {
        List<MugCard> items = new ArrayList<>();
        // This card has title 0 and no action. It only carries news text, and it keeps its default
        // short and expanded descriptions until refreshNews finds stored news.
        newsCard = new MugCard(context, 0, R.string.mugs_news_info_short, R.string.mugs_card_read_more, 0, null)
                .setFullDescriptionRes(context, R.string.mugs_news_info_expanded);

        MugCard quickCard = new MugCard(context, R.string.quickmatch_modes, R.string.quickmatch_modes_desc, R.string.mugs_card_play, R.drawable.oxygen_icons_quick, new Runnable() {
            @Override
            public void run() {
                controller.openMatchModes();
            }
        });
        MugCard homeCard = new MugCard(context, R.string.casual_room, R.string.casual_room_desc, R.string.mugs_card_enter, R.drawable.oxygen_icons_home, new Runnable() {
            @Override
            public void run() {
                controller.openRoom("c4");
            }
        });
        MugCard statsCard = new MugCard(context, R.string.ranking, R.string.ranking_desc, 0, R.drawable.oxygen_icons_stats, new Runnable() {
            @Override
            public void run() {
                controller.openRanking();
            }
        });

        // The order of the adds is the display order: news, quick match, ranking, casual room,
        // favorites, FAQ, account, then premium when shown.
        items.add(newsCard);
        items.add(quickCard);
        items.add(statsCard);
        items.add(homeCard);
        items.add(new MugCard(context, R.string.favorites, R.string.favorites_desc, 0, R.drawable.oxygen_icons_new_list, new Runnable() {
            @Override
            public void run() {
                controller.openFavorites();
            }
        }));

        items.add(new MugCard(context, R.string.mugs_faq, R.string.mugs_faq_desc, R.string.mugs_card_open_website, R.drawable.oxygen_icons_info, new Runnable() {
            @Override
            public void run() {
                controller.openUrl(VelteTraApplication.getInstance().getString(R.string.mugs_faq_website));
            }
        }));

        accountCard = new MugCard(context, R.string.manage_account, R.string.manage_account_no_custom_desc, 0, R.drawable.oxygen_icons_config, new Runnable() {
            @Override
            public void run() {
                controller.openAccountMenu();
            }
        });
        updateAccountDesc(); // Sets the custom description if there is one
        items.add(accountCard);
        // Checked only while the list is built. If the user becomes premium after the view exists,
        // the card stays until a new tab instance builds its own list.
        if (!PremiumManager.getInstance().isPremium()) {
            items.add(new MugCard(context, R.string.premium, R.string.premium_desc, 0, R.drawable.oxygen_icons_unvoice, new Runnable() {
                @Override
                public void run() {
                    controller.openPremium();
                }
            }));
        }

        return items;
    }

    /**
     * Relies on createView having run, because newsCard and adapter are null before that and would
     * throw NullPointerException.
     */
    private void refreshNews() {
        String lastNewsShort = VelteTraApplication.getInstance().getGameServices().getStringPref("mugs.news.short", "");
        String lastNewsText = VelteTraApplication.getInstance().getGameServices().getStringPref("mugs.news.text", "");
        int lastNewsVer = 0;
        // Any failure while reading or parsing the version, such as a non-numeric value, leaves it
        // at 0, and the check below rejects 0.
        try {
            String lastNewsVerStr = VelteTraApplication.getInstance().getGameServices().getStringPref("mugs.news.ver", "0");
            lastNewsVer = Integer.parseInt(lastNewsVerStr);
        } catch (Exception ignored) {
        }
        // Stored news is used only when its version is above 30 and both texts are non-empty. For
        // example, version 31 with both texts set updates the card, while version 30, or 31 with
        // an empty short text, keeps the defaults.
        if (lastNewsVer <= 30 || "".equals(lastNewsShort) || "".equals(lastNewsText)) {
            return;
        }
        newsCard.setFullDescription(lastNewsText).setShortDescription(lastNewsShort);
        // Without this the list would not redraw with the new text.
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.play_new_online);
    }

    @Override
    public View createView(Context inflater) {
        if (view == null) {
            view = View.inflate(inflater, R.layout.mu_online_list, null);
            ListView menuList = view.findViewById(R.id.onlineMenuList);
            menuList.setScrollbarFadingEnabled(false);

            adapter = new CardAdapter(inflater, buildItems(inflater));
            menuList.setAdapter(adapter);

        }
        return view;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onShow() {
        // Runs each time the page is shown, so news stored since the last showing is picked up.
        refreshNews();
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View row) {
        // Unlike VersusTab, this passes no text views, so the theme receives only the activity and
        // the row.
        theme.applyTheme(activity, null, row, new TextView[] {
        }, true);
    }

    /**
     * Does nothing until buildItems has created the account card; buildItems itself calls this
     * before the adapter exists.
     */
    public void updateAccountDesc() {
        if (accountCard == null) {
            return;
        }

        // Example: with CUSTOM_PUBLICID the description has the public id formatted into it. Any
        // other state gets the fixed no-custom text, which is the same text the card is built
        // with.
        String desc = controller.getPublicIdState() == OnlineVelteTraActivity.PublicIdState.CUSTOM_PUBLICID
                ? String.format(VelteTraApplication.getInstance().getString(R.string.manage_account_custom_desc), controller.getPublicId())
                : VelteTraApplication.getInstance().getString(R.string.manage_account_no_custom_desc);
        accountCard.setShortDescription(desc);
        // The adapter exists once createView has run; buildItems calls this before that.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
