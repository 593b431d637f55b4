package menu;

/**
 * The main menu's actions, from its buttons and its options menu.
 */
public interface MenuActions {
    void refresh();

    void showOptions();

    void showAbout();

    void showMoreGames();

    void showPremium();

    void newOnline();

    void play();

    void showRiddles();

    void toggleSkin();

    void showStats();
}
