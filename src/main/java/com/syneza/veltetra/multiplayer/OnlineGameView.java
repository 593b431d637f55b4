/*
 * Defines what online pages and the game presenter can ask of their host screen. They open pages,
 * send account and matchmaking requests, read the account state and turn user input on or off. The
 * implementation decides how each call is carried out.
 */
package com.syneza.veltetra.multiplayer;

import com.syneza.veltetra.multiplayer.OnlineVelteTraActivity.PublicIdState;
import app.client.Client;
import app.client.MatchSession;

/**
 * What the online pages and the game presenter ask of the online screen: switching pages, the
 * account requests, the saved matchmaking settings and the account state.
 */
public interface OnlineGameView {
    /**
     * friendsOnly is passed through so that the host can limit the search to friends.
     */
    void startMatchmaking(Client.MatchmakingRules settings, boolean friendsOnly);

    /**
     * Pairs with loadMatchSettings, which returns the rules that were saved here.
     */
    void saveMatchSettings(Client.MatchmakingRules settings);

    void hideKeyboard();

    void logout();

    void openPremium();

    void startQuickMatch(String mode, boolean friendsOnly);

    void showMatchClosed(MatchSession session);

    void searchAgain(String roomName);

    void login(String publicid, String password);

    void openRoom(String roomName);

    void openUrl(String url);

    void openMatchModes();

    void openPreferences();

    void openGame(MatchSession session);

    void openCreateAccount();

    void migrateAccount(String publicid, String password, String email);

    void createAccount(String publicid, String password, String email);

    void openMigrateAccount();

    PublicIdState getPublicIdState();

    void openLeaderboard(String mode);

    void openRanking();

    Client.MatchmakingRules loadMatchSettings();

    String getPublicId();

    /**
     * Lets a page block or allow user input, for example while a request is running.
     */
    void setInteractive(boolean interactive);

    void openFavorites();

    void openAccountMenu();

    void openLogin();
}
