/*
 * Shows the account menu as a list of cards whose set and order follow the controller's public-id
 * state, and every card action calls back into the controller. createView inflates the list layout
 * once, builds the cards through buildItems and hands them to a CardAdapter; later calls return
 * the cached view. A custom id gets panel, preferences, switch-account and logout cards. A random
 * id gets info, migrate, login and preferences cards, and no id gets info, create, login and
 * preferences cards. The page never goes back and never reports loading.
 */
package com.syneza.veltetra.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import java.util.ArrayList;
import java.util.List;

import screens.CardAdapter;
import screens.MugCard;
import screens.OnlinePage;

public class AccountMenuTab extends OnlinePage {
    /**
     * Receives every card action and supplies the id state and public id that are read while the
     * cards are built.
     */
    private final OnlineGameView controller;
    private View view;
    private CardAdapter adapter;

    public AccountMenuTab(OnlineGameView controller) {
        this.controller = controller;
        // The constructor calls this, so the controller becomes non-interactive as soon as the tab
        // is created, before any view exists.
        controller.setInteractive(false);
    }

    private List<MugCard> buildItems(Context context) {
        // Read once per build; this one state picks both the exchange card's wording and which
        // cards are listed.
        OnlineVelteTraActivity.PublicIdState session = controller.getPublicIdState();

        List<MugCard> items = new ArrayList<>();
        MugCard infoCard = new MugCard(context, R.string.manage_info_intro, R.string.manage_info_short, R.string.mugs_card_read_more, 0, null)
                .setFullDescriptionRes(context, R.string.manage_info_expanded);
        MugCard createCard = new MugCard(context, R.string.manage_create, R.string.manage_create_desc, 0, 0, new Runnable() {
            @Override
            public void run() {
                controller.openCreateAccount();
            }
        });
        MugCard migrateCard;
        MugCard legacyCard = new MugCard(context, R.string.manage_legacy_preferences, R.string.manage_legacy_preferences_desc, 0, 0, new Runnable() {
            @Override
            public void run() {
                controller.openPreferences();
            }
        });
        MugCard logoutCard;
        MugCard panelCard = new MugCard(context, R.string.manage_panel, R.string.manage_panel_desc, R.string.mugs_card_open_website, R.drawable.oxygen_icons_config, new Runnable() {
            @Override
            public void run() {
                controller.openUrl("https://api.vendor.example/uac/panel/");
            }
        });
        logoutCard = new MugCard(context, R.string.manage_logout, R.string.manage_logout_desc, 0, 0, new Runnable() {
            @Override
            public void run() {
                controller.logout();
            }
        });

        // Log in, or switch to another account
        MugCard exchangeCard;
        // Example: with CUSTOM_PUBLICID the card offers to switch account; with RANDOM_PUBLICID or
        // NO_PUBLICID it offers a plain login. Both values use the same test, so the title and the
        // description always match.
        int exchangeTitle = session == OnlineVelteTraActivity.PublicIdState.CUSTOM_PUBLICID ? R.string.manage_login_switch : R.string.manage_login;
        int exchangeDesc = session == OnlineVelteTraActivity.PublicIdState.CUSTOM_PUBLICID ? R.string.manage_login_switch_desc : R.string.manage_login_desc;
        exchangeCard = new MugCard(context, exchangeTitle, exchangeDesc, 0, 0, new Runnable() {
            @Override
            public void run() {
                controller.openLogin();
            }
        });

        // The state must not be null, because a switch on a null enum throws NullPointerException.
        // There is no default branch, so any state not handled below yields an empty list. Cards
        // that are built but not added, such as createCard for a custom id, are dropped.
        switch (session) {
            case CUSTOM_PUBLICID: {
                items.add(panelCard);
                items.add(legacyCard);
                items.add(exchangeCard);
                items.add(logoutCard);
                break;
            }
            case RANDOM_PUBLICID: {
                items.add(infoCard);

                // Migrate the random public id to a custom account
                String migrationDesc = String.format(VelteTraApplication.getInstance().getString(R.string.manage_migrate_desc), controller.getPublicId());
                // Built only in this branch because its description needs the current public id,
                // which is formatted into a resource string fetched through the application
                // instance rather than the passed context.
                migrateCard = new MugCard(context, R.string.manage_migrate, migrationDesc, 0, 0, new Runnable() {
                    @Override
                    public void run() {
                        controller.openMigrateAccount();
                    }
                });
                items.add(migrateCard);

                items.add(exchangeCard);

                items.add(legacyCard);
                break;
            }
            case NO_PUBLICID: {
                items.add(infoCard);
                items.add(createCard);

                items.add(exchangeCard);

                items.add(legacyCard);
                break;
            }
        }

        return items;
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.manage_account);
    }

    @Override
    public View createView(Context inflater) {
        // The cards are built only on the first call, so they show the id state at that moment;
        // this instance does not show a later login or logout.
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
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Left empty, so no theme is applied to this page's views.
     */
    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View row) {
    }
}
