package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.h_2;

public interface ProductDetailsListener {
    /**
     * Called with the query's result together with its h_2 response.
     */
    void onResponse(BillingResult result, h_2 response);
}
