/*
 * Hands BillingManagerImpl a purchase update that the billing client reports as successful but
 * whose signature was not made with the app's key. It checks that the listener hears only onError,
 * with no purchase, pending or inventory callback, and that nothing is left pending afterwards.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerImplTest {
    @Test
    public void aPurchaseNotSignedWithTheAppKeyIsAnErrorNotAPurchase() throws Exception {
        List<String> heard = new ArrayList<>();
        BillingListener listener = new BillingListener() {
            public void onStateChanged(BillingManager.BillingState state) {}
            public void onPurchased(List<String> ids) { heard.add("purchased " + ids); }
            public void onPending() { heard.add("pending"); }
            public void onInventoryError() { heard.add("inventory"); }
            public void onError() { heard.add("error"); }
        };
        BillingManagerImpl billing = new BillingManagerImpl(RuntimeEnvironment.getApplication(), listener, "premium");
        // A purchaseState of 0 and acknowledged true make this otherwise a finished premium
        // purchase, so only the signature check can turn it away.
        Purchase forged = new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":true}", "c2lnbmF0dXJl");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();

        billing.onPurchasesUpdated(ok, Collections.singletonList(forged));
        // Idling the main looper runs any listener callbacks posted there before the recorded
        // events are compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("error"), heard);
        assertFalse(billing.isPending());
        billing.dispose();
    }
}
