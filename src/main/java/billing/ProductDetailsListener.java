package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface ProductDetailsListener {
    /**
     * Called with the query's result together with its QueryProductDetailsResult response.
     */
    void onResponse(BillingResult result, QueryProductDetailsResult response);
}
