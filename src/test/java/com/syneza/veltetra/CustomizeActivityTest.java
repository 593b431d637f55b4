/*
 * Drives the custom-game screen through its option dialogs and checks three things: the pop-out
 * rule stays behind the premium dialog until a purchase is saved; the picks reach the screen's
 * preview GameState and carry over to a new screen; and they carry into the game that screen
 * starts. It borrows pick, tap, play and game from InGameActivityTest and reads the preview
 * through the private gameState field. The premium flag is saved to the application, so it is set
 * back to false after each test.
 */
package com.syneza.veltetra;

import static com.syneza.veltetra.InGameActivityTest.game;
import static com.syneza.veltetra.InGameActivityTest.pick;
import static com.syneza.veltetra.InGameActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.Button;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ads.PremiumManager;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    @After
    public void forget() {
        // Without this reset the purchase saved below would carry into later tests, and their
        // rules dialog would no longer show the premium prompt.
        PremiumManager.getInstance().savePurchaseResult(RuntimeEnvironment.getApplication(), false);
    }

    private static String label(CustomizeActivity setup, int id) {
        return ((Button) setup.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private gameState field by reflection, so renaming that field makes this throw
     * NoSuchFieldException rather than fail an assertion.
     */
    private static GameState preview(CustomizeActivity setup) throws Exception {
        Field field = CustomizeActivity.class.getDeclaredField("gameState");
        field.setAccessible(true);
        return (GameState) field.get(setup);
    }

    @Test
    public void popOutOpensThePremiumDialogUntilPremiumIsBoughtAndThenPlays() throws Exception {
        CustomizeActivity setup = Robolectric.setupActivity(CustomizeActivity.class);
        // Row 3 of the rules list is pop out; without premium it opens the dialog that holds
        // dialogButton, and the rules label keeps "Normal rules".
        pick(setup, R.id.CustomizeRulesButton, 3);
        Dialog premium = ShadowDialog.getLatestDialog();
        assertNotNull(premium.findViewById(R.id.dialogButton));
        assertEquals("Normal rules", label(setup, R.id.CustomizeRulesButton));

        PremiumManager.getInstance().savePurchaseResult(setup, true);
        pick(setup, R.id.CustomizeRulesButton, 3);
        // With premium saved, the latest dialog is the option list itself rather than the premium
        // dialog, so no dialogButton is found.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton));
        assertEquals("Pop out", label(setup, R.id.CustomizeRulesButton));
        pick(setup, R.id.CustomizeVsButton, 0);
        // Row 5 of the size list gives 7 rows by 9 columns, which the label shows as "7 x 9";
        // variant 3 is the pop-out rule picked above.
        pick(setup, R.id.CustomizeGameButton, 5);
        assertEquals(3, preview(setup).getVariant());
        assertEquals(9, preview(setup).getColumns());

        // The picks are kept for the next visit.
        CustomizeActivity again = Robolectric.setupActivity(CustomizeActivity.class);
        assertEquals("Pop out", label(again, R.id.CustomizeRulesButton));
        assertEquals("vs. a friend", label(again, R.id.CustomizeVsButton));
        assertEquals("7 x 9", label(again, R.id.CustomizeGameButton));
        assertEquals(7, preview(again).getRows());

        // In the game a player pops its own bottom disc: move code column + columns.
        InGameActivity activity = InGameActivityTest.play(again).get();
        // Traced: player 1 drops in column 0 and player 2 in column 1. Code 9 = column 0 + 9
        // columns then pops player 1's own disc from column 0, leaving that column empty.
        tap(activity, 0);
        tap(activity, 1);
        tap(activity, 9);
        assertEquals("0,1,9", game(activity).getMoves());
        assertEquals(0, game(activity).getColumnHeight(0));
    }
}
