/*
 * Checks CrossGamesActivity's game cards against the shadow package manager. A game that is not
 * installed shows Install and opens its store page through a market URI. An installed game with a
 * launcher activity shows Play and starts that activity. The premium card leads to
 * PremiumPurchaseActivity and is gone once premium is saved. Singletons.clear before each test
 * gives every test a fresh app state.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.PremiumManager;

@RunWith(RobolectricTestRunner.class)
public class CrossGamesActivityTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    @Test
    public void absentGameOffersInstallAndOpensItsStorePage() {
        CrossGamesActivity activity = Robolectric.setupActivity(CrossGamesActivity.class);
        TextView lines = activity.findViewById(R.id.linesAction);
        assertEquals("Install", lines.getText().toString());

        lines.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market URI carries the absent game's package after details?id=.
        assertEquals("market://details?id=com.syneza.lines", store.getDataString());

        View premiumCard = activity.findViewById(R.id.premiumCard);
        assertEquals(View.VISIBLE, premiumCard.getVisibility());
        premiumCard.performClick();
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedGameOffersPlayAndStartsIt() {
        String pkg = "com.syneza.christmas.lightup";
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Both an installed package and a launcher entry for it are set up, and the activity
        // started on Play is the one resolved here.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg;
        main.activityInfo.name = pkg + ".Main";
        // Registered for the exact intent MAIN with the LAUNCHER category limited to the package,
        // the query a launch-intent lookup makes.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);

        CrossGamesActivity activity = Robolectric.setupActivity(CrossGamesActivity.class);
        TextView xmas = activity.findViewById(R.id.xmasAction);
        assertEquals("Play", xmas.getText().toString());
        xmas.performClick();
        assertEquals(pkg + ".Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumUsersSeeNoPremiumCard() {
        // The premium result is saved through the application context, so it is reset in finally
        // to keep later tests from starting as premium users.
        PremiumManager.getInstance().savePurchaseResult(RuntimeEnvironment.getApplication(), true);
        try {
            CrossGamesActivity activity = Robolectric.setupActivity(CrossGamesActivity.class);
            assertEquals(View.GONE, activity.findViewById(R.id.premiumCard).getVisibility());
        } finally {
            PremiumManager.getInstance().savePurchaseResult(RuntimeEnvironment.getApplication(), false);
        }
    }
}
