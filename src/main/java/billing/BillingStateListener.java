/*
 * Callbacks for the end of billing setup and for a lost connection.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingStateListener {
    void onSetupFinished(BillingResult result);

    void onDisconnected();
}
