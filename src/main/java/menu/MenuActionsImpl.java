/*
 * Turns each menu action into a call on the listener, checking the shared AppController where an
 * action depends on it. Online play is gated on network availability, and the skin is saved before
 * the listener hears of the change. refresh sums the solved and total counts over every riddle
 * category and reports the pair.
 */
package menu;

import android.content.Context;

import com.syneza.veltetra.AppController;

import riddle.RiddleManager;

/**
 * Dispatches each main-menu action to the listener, the menu screen.
 */
public class MenuActionsImpl implements MenuActions {
    private final MenuListener listener;
    private final AppController settings;

    public MenuActionsImpl(MenuListener listener, AppController settings) {
        this.listener = listener;
        this.settings = settings;
    }

    /** Reports the riddles solved out of all riddles. */
    @Override
    public void refresh() {
        // The listener must also be a Context, or this cast throws ClassCastException.
        Context context = (Context) listener;
        RiddleManager riddles = RiddleManager.getInstance(context);
        riddles.buildCategories(context);
        int solved = 0;
        int total = 0;
        // Example: categories with 3 of 10 and 5 of 20 solved report onProgress(8, 30); with no
        // categories it reports (0, 0).
        for (RiddleManager.Category category : riddles.getCategories()) {
            solved += category.getSolved();
            total += category.getTotal();
        }
        listener.onProgress(solved, total);
    }

    @Override
    public void showOptions() {
        listener.openPreferences();
    }

    @Override
    public void showAbout() {
        listener.openAbout();
    }

    @Override
    public void showMoreGames() {
        listener.openCrossGames();
    }

    @Override
    public void showPremium() {
        listener.openPremium();
    }

    @Override
    public void newOnline() {
        // Without a network only showNoInternet runs and no online screen is opened.
        if (settings.isNetworkAvailable())
            listener.openOnline();
        else
            listener.showNoInternet();
    }

    @Override
    public void play() {
        listener.openCustomize();
    }

    @Override
    public void showRiddles() {
        listener.openRiddles();
    }

    @Override
    public void toggleSkin() {
        // saveSkin runs before onSkinChanged, so the new skin is already stored when the theme is
        // re-applied.
        settings.saveSkin();
        listener.onSkinChanged();
    }

    @Override
    public void showStats() {
        listener.openStats();
    }
}
