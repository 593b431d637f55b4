/*
 * Robolectric tests of RiddleManager's saved progress and of its walk to the next unsolved riddle.
 * Before each test the shared instances are cleared and the manager is fetched again. After each
 * test the two riddles the tests mark, A2 and I5, are unflagged and the premium purchase is stored
 * as not bought. This is needed because the riddle table is static and outlives a test.
 */
package riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.PremiumManager;
import com.syneza.veltetra.Singletons;

@RunWith(RobolectricTestRunner.class)
public class RiddleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RiddleManager manager;

    @Before
    public void startLikeANewProcess() {
        Singletons.clear();
        manager = RiddleManager.getInstance(context);
    }

    /** The solved marks live on the static table, which outlives each test. */
    @After
    public void clearMarks() {
        // A2 is marked by the save test and I5 by the next-riddle test; no other riddle is flagged
        // in these tests.
        for (String id : new String[]{"A2", "I5"})
            manager.findById(id).flagged = false;
        PremiumManager.getInstance().savePurchaseResult(context, false);
    }

    @Test
    public void solvedRiddleIsSavedAndLoadedBackWithItsCategoryCount() {
        Riddle riddle = manager.findById("A2");
        riddle.markSolved(System.currentTimeMillis());
        manager.saveToDefaultPrefs(context, riddle);
        // The stats string gives category A a count of 1 and each of B to J a count of 0.
        assertEquals("A2,1,0;", PreferenceManager.getDefaultSharedPreferences(context).getString("riddle_manager", null));
        assertEquals("1.A1.B0.C0.D0.E0.F0.G0.H0.I0.J0", PreferenceManager.getDefaultSharedPreferences(context).getString("riddle_manager_stats", null));

        // A new process starts with an unsolved table and loads the progress back.
        riddle.flagged = false;
        // The flag of A2 was just cleared, so its solved state below can only come from initialize
        // reading the saved string back.
        manager.initialize(context);
        assertTrue(manager.findById("A2").isSolved());
        assertFalse(manager.findById("A1").isSolved());
        RiddleManager.Category a = manager.getCategories().get(0);
        assertEquals(1, a.getSolved());
        assertEquals(manager.getByCategory("A").size(), a.getTotal());
    }

    @Test
    public void nextRiddleSkipsSolvedAndPremiumLockedOnes() {
        // The game screen asks with the premium flag, as after a solved riddle.
        PremiumManager premium = PremiumManager.getInstance();
        // Without premium the walk from I3 passes I4 and returns I5. Once I5 is solved it passes
        // I4 and I6 to I8 and returns I9, and with premium bought it stops at I4.
        assertEquals("I5", manager.findNextUnsolved("I3", premium.isPremium()).getId());
        manager.findById("I5").markSolved(0);
        assertEquals("I9", manager.findNextUnsolved("I3", premium.isPremium()).getId());
        premium.savePurchaseResult(context, true);
        assertEquals("I4", manager.findNextUnsolved("I3", premium.isPremium()).getId());
        // The walk crosses categories and ends after the last riddle.
        assertEquals("I1", manager.findNextUnsolved("H39", false).getId());
        assertNull(manager.findNextUnsolved("J51", true));
    }
}
