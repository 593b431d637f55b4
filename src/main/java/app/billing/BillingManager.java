/*
 * Contract for the billing layer: a lifecycle state enum, connection start, refresh, price lookup,
 * purchase launch, pending check and disposal, all implemented by BillingManagerImpl.
 */
package app.billing;

import android.app.Activity;

public interface BillingManager {
	
	//region 结构体
	enum BillingState {
		INITIALIZING, ERROR_INITIALIZATION_FAILED, ERROR_BILLING_NOT_AVAILABLE, UPDATING_PRICE_AND_PURCHASES, READY
	}
	//endregion
	
	BillingState getState();
	
	//region 方法
	void refresh();
	
	boolean isPending();
	
	// 购买产品
	void launchPurchaseFlow(Activity activity, String productId);
	
	void dispose();
	
	String getPrice(String productId);
	
	void startConnection();
	//endregion
}
