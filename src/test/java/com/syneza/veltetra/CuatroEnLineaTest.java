/*
 * Drives the CuatroEnLinea main menu. The demo board plays moves while animation is on and shows a
 * finished game when it is off, and after a stop and restart the board view has its drawer again.
 * The consent dialog appears on the first open only. Each button and options-menu item starts its
 * screen, changes the skin, shows the no-internet toast or opens the about dialog. Each test
 * starts with Singletons.clear, and started takes the next recorded activity start, so each click
 * is checked right after it.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.syneza.veltetra.multiplayer.OnlineVelteTraActivity;
import com.syneza.veltetra.riddles.ui.RiddlesChooser;
import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.board.FourBoardView;

@RunWith(RobolectricTestRunner.class)
public class CuatroEnLineaTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    private static CuatroEnLinea open() {
        // setup runs the activity through create, start and resume, so its views and dialogs exist
        // on return.
        return Robolectric.buildActivity(CuatroEnLinea.class).setup().get();
    }

    @Test
    public void theMenuOpensWithTheDemoBoardPlaying() throws Exception {
        CuatroEnLinea menu = open();
        // The private game field holds the GameState that the demo board plays.
        Field field = CuatroEnLinea.class.getDeclaredField("game");
        field.setAccessible(true);
        // A 480 by 800 bitmap gives draw a real canvas, so the board view's drawing runs on every
        // round.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        View board = menu.findViewById(R.id.frontBoardView);
        // Allows up to 20 seconds of real time. Each round advances the main looper clock by 50
        // ms, draws the board and sleeps 10 ms, until at least two moves have been made.
        long end = System.currentTimeMillis() + 20000;
        while (((GameState) field.get(menu)).getMoveCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            board.draw(canvas);
            Thread.sleep(10);
        }
        assertTrue(((GameState) field.get(menu)).getMoveCount() >= 2);

        // With animation off the menu shows a finished random game instead.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("animation_enabled", false).commit();
        // A new activity built after the commit reads animation as off.
        ActivityController<CuatroEnLinea> still = Robolectric.buildActivity(CuatroEnLinea.class).setup();
        assertTrue(((GameState) field.get(still.get())).isGameOver());
        // Back from another screen, the released board is built again for the still picture.
        still.pause().stop().restart().start().resume();
        Field drawer = FourBoardView.class.getDeclaredField("boardDrawer");
        drawer.setAccessible(true);
        assertNotNull(drawer.get(still.get().findViewById(R.id.frontBoardView)));
    }

    @Test
    public void consentIsAskedOnceAndStored() {
        open();
        // On a first open the latest dialog is the consent dialog; accepting dismisses it and
        // stores terms_consent as true.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.gdpr_accept).performClick();
        assertFalse(consent.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("terms_consent", false));

        // reset forgets earlier dialogs, so whatever is found after the second open comes from
        // that open. Either no dialog or one without the accept button passes.
        ShadowDialog.reset();
        open();
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next == null || next.findViewById(R.id.gdpr_accept) == null);
    }

    private static Class<?> started(Activity activity) {
        // getNextStartedActivity takes the oldest recorded start off the queue, so each call
        // checks the screen opened by the click just before it.
        return classOf(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an assertion rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text, compared
     * character by character through contentEquals. Returns null when nothing matches.
     */
    private static View button(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View button(CuatroEnLinea menu, int textId) {
        // The string resource is resolved first, so the search uses whatever text the menu shows
        // for it.
        return button(menu.getWindow().getDecorView(), menu.getString(textId));
    }

    @Test
    public void eachButtonAndMenuItemStartsItsScreen() {
        CuatroEnLinea menu = open();
        menu.findViewById(R.id.smartStandard).performClick();
        assertEquals(CustomizeActivity.class, started(menu));
        menu.findViewById(R.id.smartRiddles).performClick();
        assertEquals(RiddlesChooser.class, started(menu));
        menu.findViewById(R.id.smartOnline).performClick();
        assertEquals(OnlineVelteTraActivity.class, started(menu));
        // With no active network, the online button shows the online_no_internet toast instead of
        // starting a screen.
        shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu.findViewById(R.id.smartOnline).performClick();
        assertEquals(menu.getString(R.string.online_no_internet), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.smartLines).performClick();
        Class<?> lines = started(menu);
        // Either target passes, so the check does not depend on which screen the menu picks for
        // the lines button.
        assertTrue(lines == CrossGamesActivity.class || lines == PremiumPurchaseActivity.class);
        button(menu, R.string.main_options).performClick();
        assertEquals(GamePreferenceActivity.class, started(menu));
        button(menu, R.string.main_stats).performClick();
        assertEquals(GameStatsActivity.class, started(menu));
        button(menu, R.string.main_shop).performClick();
        assertEquals(PremiumPurchaseActivity.class, started(menu));

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.stats));
        assertEquals(GameStatsActivity.class, started(menu));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.premium));
        assertEquals(PremiumPurchaseActivity.class, started(menu));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.options));
        assertEquals(GamePreferenceActivity.class, started(menu));

        // Selecting skin must change the skin id, store the new id as text under skin, and toast
        // the new skin's name.
        int skin = BoardTheme.getSkinId();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.skin));
        assertNotEquals(skin, BoardTheme.getSkinId());
        assertEquals("" + BoardTheme.getSkinId(), PreferenceManager.getDefaultSharedPreferences(menu).getString("skin", ""));
        assertEquals(menu.getString(BoardTheme.getSkinNameResId()), ShadowToast.getTextOfLatestToast());

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        ((android.app.AlertDialog) about).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(about, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
