/*
 * Robolectric tests of PremiumManager's saved purchase state. restart clears the singletons and
 * sets up a fresh instance, as a new process would, so each check reads only what was saved. The
 * After step saves a non-purchase so one test's purchase does not carry into the next.
 */
package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.syneza.veltetra.R;
import com.syneza.veltetra.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: the singleton is dropped and set up again from the saved preferences. */
    private PremiumManager restart() throws Exception {
        Singletons.clear();
        PremiumManager pm = PremiumManager.getInstance();
        pm.setup(context, false);
        return pm;
    }

    @After
    public void forget() throws Exception {
        PremiumManager.getInstance().savePurchaseResult(context, false);
    }

    @Test
    public void premiumMenuItemIsHiddenOnceAPurchaseIsSavedAndAfterARestart() throws Exception {
        PremiumManager pm = restart();
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        // Only the premium item is added, so findItem below looks it up by that id.
        menu.add(0, R.id.premium, 0, "premium");

        pm.updatePremiumMenuItem(menu);
        // With no purchase saved, the item stays visible.
        assertTrue(menu.findItem(R.id.premium).isVisible());

        pm.savePurchaseResult(context, true);
        pm.updatePremiumMenuItem(menu);
        assertFalse(menu.findItem(R.id.premium).isVisible());

        // A fresh instance reads the saved purchase back, so premium outlives the restart.
        assertTrue(restart().isPremium());
    }

    @Test
    public void aRevokedOrMissingTokenStaysLockedAfterARestart() throws Exception {
        // Repeated restarts without a purchase stay locked, and so does an explicit false save.
        assertFalse(restart().isPremium());
        assertFalse(restart().isPremium());
        PremiumManager.getInstance().savePurchaseResult(context, false);
        assertFalse(restart().isPremium());
    }
}
