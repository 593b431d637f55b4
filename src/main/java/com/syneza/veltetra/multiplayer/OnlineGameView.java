package com.syneza.veltetra.multiplayer;

import com.syneza.veltetra.multiplayer.OnlineVelteTraActivity.PublicIdState;
import app.client.Client;
import app.client.MatchSession;

/**
 * Contract for the screen of an online match. It has no default methods, so every implementer must
 * supply each member, including the getters getSession, getLastMove and getPlayerName.
 */
public interface OnlineGameView {
    void applyMove(Client.LoginInfo onlineLogin, boolean ownMove);

    void sendMove(Client.LoginInfo onlineLogin);

    void leaveGame();

    void rematch();

    void cancelSearch();

    void setOpponentReady(String playerName, boolean canStartMatch);

    void showOpponent(MatchSession session);

    void showStatus(String title);

    void showChat(String playerName, String chat);

    void showOpponentName(String opponentName);

    void showToast(String message);

    void reconnect();

    void hideProgress();

    void showPlayerInfo(MatchSession session);

    void showBoard();

    void showGameResult(String subtitle, String description, String imageUrl);

    void saveGame(String result, String opponentTitle, String opponentId);

    void startTimer();

    PublicIdState getSession();

    void showError(String errorMsg);

    void dismissDialog();

    Client.LoginInfo getLastMove();

    String getPlayerName();

    void setInteractive(boolean interactive);

    void surrender();

    void resetBoard();

    void onGameOver();
}
