package menu;

/**
 * What the main menu does for each of its actions; implemented by the menu screen.
 */
public interface MenuListener {
    void openCustomize();

    void onProgress(int solved, int total);

    void openPremium();

    void openStats();

    void openOnline();

    /** Re-applies the theme. */
    void onSkinChanged();

    /** Shows the About dialog. */
    void openAbout();

    void showNoInternet();

    void openPreferences();

    void openCrossGames();

    void openRiddles();
}
