/*
 * Callbacks through which the billing manager reports state changes, delivered purchases, pending
 * purchases, inventory failures and other errors.
 */
package app.billing;

import java.util.List;

public interface BillingListener {

    void onStateChanged(BillingManager.BillingState state);

    void onPurchased(List<String> productIds);

    void onPending();

    void onInventoryError();

    void onError();

}
