/*
 * Checks that options toggled on GamePreferenceActivity reach AppController only when
 * loadPreferences runs. Animation still reads as enabled before the reload and as disabled after
 * it, and tapping online_hide_alias turns isAliasShown off. Singletons.clear before the test
 * resets shared app state.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControllerPreferencesTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    @Test
    public void optionsChangedOnTheScreenAreReadByTheApp() {
        GamePreferenceActivity activity = Robolectric.setupActivity(GamePreferenceActivity.class);
        GamePreferenceActivityTest.tap(activity, "animation_enabled");
        GamePreferenceActivityTest.tap(activity, "online_hide_alias");

        AppController app = VelteTraApplication.getInstance().getGameServices();
        assertTrue(app.isAnimationEnabled());
        app.loadPreferences();
        assertFalse(app.isAnimationEnabled());
        assertFalse(app.isAliasShown());
    }
}
