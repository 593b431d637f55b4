/*
 * Drives Google Play Billing for a single one-time product: it connects a BillingClient, loads
 * that product's details and the user's existing purchases, verifies and acknowledges purchases,
 * and reports results to a BillingListener. The object is itself the callback target for
 * connection, product-details, purchase-query and purchase-update results, and these callbacks
 * share the disposed, pending and loaded flags and the state field. Callers construct it and call
 * startConnection; on success the state moves from INITIALIZING to UPDATING_PRICE_AND_PURCHASES
 * and then to READY once both queries succeed, in either order. Every listener notification is
 * posted to the main looper.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import app.codec.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingManagerImpl
		implements BillingManager, PurchasesUpdatedListener, PurchasesResponseListener, BillingClientStateListener, ProductDetailsResponseListener {
	
	//region 字段
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only this id is sent in the details query, so getPrice and launchPurchaseFlow can only find
	 * details for it.
	 */
	private final String productId;
	private final BillingClient billingClient;
	private BillingListener listener;
	/**
	 * Null until the first successful details response, then replaced wholesale by each later
	 * successful one.
	 */
	private List<ProductDetails> productDetails;
	
	private String pendingProductId = "";
	
	/**
	 * Set by dispose; the four result callbacks check it first and return without doing anything.
	 */
	private boolean disposed = false;
	/**
	 * Reset to false at the start of each purchase update or purchase query and set true when that
	 * batch holds a purchase in state 2, so it reflects only the most recent result.
	 */
	private boolean pending = false;
	private BillingManager.BillingState state = BillingManager.BillingState.INITIALIZING;
	
	/**
	 * Set only by a successful setup; refresh does nothing until then.
	 */
	private boolean setupDone = false;
	/**
	 * productsLoaded and purchasesLoaded each record one successful query, and whichever succeeds
	 * second moves the state to READY.
	 */
	private boolean productsLoaded = false;
	private boolean purchasesLoaded = false;
	//endregion
	
	//region 事件监听函数
	private void setState(BillingManager.BillingState state) {
		// Repeated states are dropped, so the listener hears about each change only once.
		if (this.state == state) {
			return;
		}
		this.state = state;
		notifyStateChanged();
	}
	
	// TODO 为什么每次都validate
	private void handlePurchase(Purchase purchase) {
		//region 购买成功
		if (purchase.getPurchaseState() == 1) {
			// A purchase whose signature fails is reported as an error and is neither acknowledged
			// nor delivered.
			if (!verifySignature(purchase)) {
				Log.e("BillingManagerLib4Impl", "Invalid signature on purchase. Check to make sure your public key is correct.");
				notifyError();
				return;
			}
			// isAcknowledged() 为 false 时先通过 acknowledgePurchase() 处理该购买, 成功后再上报
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				// The result lambda runs later, and its notify calls still post to the main
				// looper.
				billingClient.acknowledgePurchase(consumeParams, billingResult -> {
					if (billingResult.getResponseCode() == 0) {
						notifyPurchased(purchase.getProducts());
					} else {
						notifyError();
					}
				});
			} else {
				// Already acknowledged purchases are delivered each time they are seen, for
				// example again when a later queryPurchases returns them.
				notifyPurchased(purchase.getProducts());
			}
			// Returning here keeps a completed purchase out of the pending branch; a purchase in
			// any other state passes both branches and is ignored.
			return;
		}
		//endregion
		
		//region 购买待定
		if (purchase.getPurchaseState() == 2) {
			// Pending purchases are neither verified nor acknowledged; only the flag and a pending
			// notice result.
			pending = true;
			notifyPending();
		}
		//endregion
	}
	
	private boolean verifySignature(Purchase purchase) {
		// The verification key is stored encoded and is decoded on every call.
		final String base64Key = StringDecoder.decode("GiwlISYHJG42CEscEUsaKEwFUydhMioiJG1vNykwVio+aS8tMUc7IjIiLC8NeTtAYksqGSEtShRYFkcmPgkMWBExHVAhAC0yHh9rFA80NiN2JwBWSHdaXFYiLGwfJFcEJFYDQBAwUDIFNABNGTAHa1A8P1dBBhgAMmcRchAHUho2RU8fEVQeJFwHBmsDOGZUAWceIQM3CS1hOhwXHBQVDCRXOQlDcQdAEEUYThYHBCkNWScea3VQQBJVVDwARlU1AV8MDzNNSUo2VC8oMQdZUx4FIEFvLzo5FlFYEhVXOnQEQlgrNhQ6OE0eIicNGBRQJ1BTZ1EYXFEdIgkKIGNhGT8IIyARUg9QJSgcSFwHFXA5NXMHQG9BXRNGAS11FAlRAENNX1sAFwYKdiM4WWseC0UcIw8CWiUcWHoJGBkmb0ggOGxaWgQ3ZQYTGXoJJDZWB1V8RCgHCUViLj4dNxA9MHJOFm8zJlErCRUwWGQWTh0EXVpsHj0uc0woMVYiMSc0OllpByk0JDA=");
		// Both the purchase's original JSON text and its signature feed the check against the key.
		return SignatureVerifier.verify(base64Key, purchase.getOriginalJson(), purchase.getSignature());
	}
	//endregion
	
	//region 通知函数
	private void notifyPending() {
		// Each notify method does nothing when no listener is set, which is always the case after
		// dispose.
		if (listener == null) {
			return;
		}
		mainHandler.post(() -> listener.onPending());
	}
	
	private void notifyError() {
		if (listener == null) {
			return;
		}
		mainHandler.post(() -> listener.onError());
	}
	
	private void notifyPurchased(List<String> purchases) {
		// Null or empty product lists are dropped instead of being sent as an empty delivery.
		if (listener == null || purchases == null || purchases.isEmpty()) {
			return;
		}
		Arrays.toString(purchases.toArray());
		mainHandler.post(() -> listener.onPurchased(purchases));
	}
	
	private void notifyInventoryError() {
		if (listener == null) {
			return;
		}
		mainHandler.post(() -> listener.onInventoryError());
	}
	
	private void notifyStateChanged() {
		if (listener == null) {
			return;
		}
		// The posted task reads the state field when it runs, not when it was posted.
		mainHandler.post(() -> listener.onStateChanged(state));
	}
	//endregion
	
	//region 构造方法
	public BillingManagerImpl(Application contextApp, BillingListener listener, String productId) {
		this.listener = listener;
		this.productId = productId;
		
		// Building the client does not connect it; nothing is queried until startConnection leads
		// to a successful onBillingSetupFinished, and pending purchases are enabled for one-time
		// products so state-2 purchases can arrive.
		billingClient = BillingClient.newBuilder(contextApp)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build())
				.enableAutoServiceReconnection()
				.build();
	}
	//endregion
	
	//region API:新建并初始化/销毁
	@Override
	public void dispose() {
		// The flag is set before the connection is ended so any result arriving afterwards is
		// ignored.
		disposed = true;
		if (billingClient != null) {
			billingClient.endConnection();
		}
		listener = null;
	}
	
	private void queryProductDetails() {
		// 1: 查询该产品的详情
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		// Type "inapp" limits the query to one-time products, matching the one-time offer read in
		// getPrice and the purchase query type.
		productList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType("inapp")
				.build());
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
		// 2: 查询结果会返回给回调 onProductDetailsResponse
		billingClient.queryProductDetailsAsync(params, this);
	}
	
	public void queryPurchases() {
		// 查看所有购买信息,返回给回调 onQueryPurchasesResponse
		QueryPurchasesParams requestParams = QueryPurchasesParams.newBuilder()
				.setProductType("inapp")
				.build();
		// Results arrive in onQueryPurchasesResponse; refresh, setup success and result code 7 in
		// onPurchasesUpdated all lead here.
		billingClient.queryPurchasesAsync(requestParams, this);
	}
	
	@Override
	public String getPrice(String productId) {
		// The field is read once, so a details response that replaces the list does not change
		// what this loop iterates.
		List<ProductDetails> details = this.productDetails;
		if (details != null) {
			for (ProductDetails productDetail : details) {
				if (productDetail != null && productId.equals(productDetail.getProductId())) {
					ProductDetails.OneTimePurchaseOfferDetails offer = productDetail.getOneTimePurchaseOfferDetails();
					if (offer != null) {
						return offer.getFormattedPrice();
					}
				}
			}
		}
		// An empty string covers details not loaded, product not listed, and no one-time offer;
		// for example, before the first successful details response every call returns it.
		return "";
	}
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (disposed) {
			return;
		}
		// Every update clears the pending flag before the new batch is examined.
		pending = false;
		
		// 结果码 7 时重新查询购买信息, 校验签名后再上报
		if (billingResult.getResponseCode() == 7) {
			// The list passed with this code is not examined; handling continues in
			// onQueryPurchasesResponse.
			this.queryPurchases();
			return;
		}
		
		// A success code with a null list is treated as a failure.
		if (billingResult.getResponseCode() != 0 || purchases == null) {
			//Handle any other error codes.
			if (billingResult.getResponseCode() == 1) {
				notifyError();
			} else {
				notifyError();
			}
			return;
		}
		
		// Each purchase in a successful batch is handled on its own, so one failed signature does
		// not stop the others.
		for (Purchase purchase : purchases) {
			handlePurchase(purchase);
		}
	}
	
	@Override
	public BillingState getState() {
		return state;
	}
	
	@Override
	public void refresh() {
		// Before setup succeeds this is a no-op; it also leaves the loaded flags and state
		// untouched, so a READY manager stays READY while refreshing.
		if (setupDone) {
			// 查看所有购买信息
			this.queryPurchases();
			// 查看产品详情
			this.queryProductDetails();
		}
	}
	
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		if (disposed) {
			return;
		}
		
		// Example: code 0 sets setupDone, moves to UPDATING_PRICE_AND_PURCHASES and fires both
		// queries; code 3 gives ERROR_BILLING_NOT_AVAILABLE; any other code gives
		// ERROR_INITIALIZATION_FAILED.
		if (billingResult.getResponseCode() == 0) {
			setupDone = true;
			setState(BillingState.UPDATING_PRICE_AND_PURCHASES);
			
			this.queryProductDetails();
			// 查看所有购买信息
			this.queryPurchases();
		} else if (billingResult.getResponseCode() == 3) {
			setState(BillingState.ERROR_BILLING_NOT_AVAILABLE);
		} else {
			setState(BillingState.ERROR_INITIALIZATION_FAILED);
		}
	}
	
	@Override
	public void startConnection() {
		try {
			if (billingClient != null) {
				// 初始化
				billingClient.startConnection(this);
			}
		} catch (Exception e) {
			// Only a synchronous throw from the connection call lands here. Asynchronous results
			// arrive in onBillingSetupFinished.
			Log.e("BillingManagerLib4Impl", "onCreateHook" + e);
			setState(BillingState.ERROR_INITIALIZATION_FAILED);
		}
	}
	
	@Override
	public void onBillingServiceDisconnected() {
		
	}
	
	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		if (disposed) {
			return;
		}
		// The flag is cleared even when the query fails, so a failed query leaves isPending false.
		pending = false;
		
		// A failed query is only logged: the listener hears nothing and purchasesLoaded stays
		// false, so READY waits for a later successful query.
		if (billingResult.getResponseCode() != 0) {
			Log.e("BillingManagerLib4Impl", "Problem getting purchases: " + billingResult.getDebugMessage());
			return;
		}
		// Handle purchase logic
		for (Purchase purchase : purchases) {
			handlePurchase(purchase);
		}
		// Set after the purchases are handled; READY follows here only if details already loaded,
		// otherwise onProductDetailsResponse makes that transition.
		purchasesLoaded = true;
		if (productsLoaded) {
			setState(BillingState.READY);
		}
	}
	
	@Override
	public boolean isPending() {
		return pending;
	}
	
	@Override
	public void launchPurchaseFlow(Activity activity, String productId) {
		pendingProductId = productId;
		
		// Details must already have been loaded by onProductDetailsResponse; otherwise the listener only gets an error.
		if (productDetails == null) {
			Log.e("BillingManagerLib4Impl", "Buy button must not be available before retrieving inventory!");
			notifyError();
			return;
		}
		ProductDetails productDetailsLocal = null;
		// Null entries are skipped and the first entry with a matching id is used.
		for (ProductDetails productDetail : productDetails) {
			if (productDetail == null) {
				continue;
			}
			if (productId.equals(productDetail.getProductId())) {
				productDetailsLocal = productDetail;
				break;
			}
		}
		if (productDetailsLocal == null) {
			Log.e("BillingManagerLib4Impl", "Buying a product that is not present!");
			notifyError();
			return;
		}
		
		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetailsLocal)
				.build());
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();
		// 购买结果会返回给回调 onPurchasesUpdated
		if (billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode() != 0) {
			// A non-zero launch code is the only failure reported from this method.
			notifyError();
		}
	}
	
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
		if (disposed) {
			return;
		}
		if (billingResult.getResponseCode() != 0) {
			// On failure the earlier productDetails and productsLoaded are kept, so prices from a
			// previous success stay available.
			notifyInventoryError();
			return;
		}
		// The new list is what getPrice and launchPurchaseFlow read from now on.
		productDetails = productDetailsResult.getProductDetailsList();
		productsLoaded = true;
		if (purchasesLoaded) {
			setState(BillingState.READY);
		}
	}
	//endregion
}
