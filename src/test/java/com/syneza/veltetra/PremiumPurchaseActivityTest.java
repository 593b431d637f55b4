/*
 * Robolectric tests of the premium purchase screen. One test builds the screen on a device with no
 * store and checks the status texts, that the buy row can't be tapped and that premium stays off.
 * The other shows the premium dialog over the screen and checks that its button starts the
 * purchase screen and closes the dialog.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import ads.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseActivityTest {
    @Before
    public void newProcess() {
        // Resets the app's singletons so that premium state from an earlier test can't make
        // isPremium true here.
        Singletons.clear();
    }

    @Test
    public void showsConnectingThenBillingNotAvailableAndGrantsNothing() {
        // With no store on the device the client answers BILLING_UNAVAILABLE inside onCreate's startConnection.
        PremiumPurchaseActivity a = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        // Runs the work posted to the main thread, so the billing callback's text changes land
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView buyTitle = a.findViewById(R.id.buy_title);
        TextView notice = a.findViewById(R.id.notice_line);
        assertEquals(a.getString(R.string.premium_inapp_connecting), buyTitle.getText().toString());
        assertEquals(a.getString(R.string.premium_inapp_billing_not_available), notice.getText().toString());
        // With billing unavailable, the buy row must not accept taps.
        assertFalse(a.findViewById(R.id.buy_container).isClickable());
        assertFalse(PremiumManager.getInstance().isPremium());
    }

    @Test
    public void premiumDialogButtonOpensThePurchaseScreen() {
        PremiumPurchaseActivity a = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        PremiumManager.getInstance().showPremiumDialog(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton).performClick();

        // Robolectric records the button's intent instead of launching it, so the intent is read
        // back here.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PremiumPurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
