/*
 * Checks the settings screen as a user sees it: a tapped checkbox row is written to the default
 * SharedPreferences, and two rows are enabled or disabled according to the premium purchase and a
 * stored account value. The tap helper finds a preference's row in the screen's ListView and
 * clicks it the way a touch would.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.PremiumManager;

@RunWith(RobolectricTestRunner.class)
public class GamePreferenceActivityTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    /** Taps the option's row in the list, as the user does. */
    static void tap(GamePreferenceActivity activity, String key) {
        // Rows are matched by identity (==) against findPreference(key). If the key is not in the
        // list, nothing is clicked and the caller's later assertion is what fails.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == activity.findPreference(key))
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
    }

    @Test
    public void tappedOptionIsSaved() {
        GamePreferenceActivity activity = Robolectric.setupActivity(GamePreferenceActivity.class);
        CheckBoxPreference animation = (CheckBoxPreference) activity.findPreference("animation_enabled");
        // The checkbox starts checked. The getBoolean default of true means the assertion below
        // only passes if the tap actually stored false.
        assertTrue(animation.isChecked());
        tap(activity, "animation_enabled");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("animation_enabled", true));
    }

    @Test
    public void lockedItemsFollowPremiumAndTheAccount() {
        Application app = RuntimeEnvironment.getApplication();
        GamePreferenceActivity activity = Robolectric.setupActivity(GamePreferenceActivity.class);
        assertFalse(activity.findPreference("hide_cross_promo").isEnabled());
        assertTrue(activity.findPreference("online_alias").isEnabled());

        // commit() writes synchronously, and a new activity is set up afterwards because the first
        // one was built before the account value and purchase existed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("customUser", "1").commit();
        PremiumManager.getInstance().savePurchaseResult(app, true);
        try {
            activity = Robolectric.setupActivity(GamePreferenceActivity.class);
            assertTrue(activity.findPreference("hide_cross_promo").isEnabled());
            assertFalse(activity.findPreference("online_alias").isEnabled());
        } finally {
            PremiumManager.getInstance().savePurchaseResult(app, false);
        }
    }
}
