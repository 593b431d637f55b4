/*
 * Screen for buying the "premium" in-app product. onCreate creates and connects a
 * BillingManagerImpl with this activity as its listener. Billing state changes, pending purchases
 * and confirmed purchases lead to updateUi, which shows either the unlocked thanks view or the
 * locked buy button. The button's label, background and clickability follow the billing state. The
 * resumed flag keeps those state-driven redraws from running while paused, and onResume refreshes
 * billing and redraws.
 */
package com.syneza.veltetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.BillingManagerImpl;

import ads.PremiumManager;
import util.ToolbarHelper;

public class PremiumPurchaseActivity extends AppCompatActivity implements BillingListener {

	private BillingManager billing;
	/**
	 * True from onCreate or onResume until onPause; it gates the redraws triggered by billing
	 * callbacks.
	 */
	private boolean resumed = false;

	private View buyContainer;
	private TextView buyTitle;
	private View lockedBlock;
	private View unlockedBlock;
	private TextView noticeLine;

	private void refreshIfResumed() {
		if (!resumed)
			return;

		updateUi();
	}

	private void refreshAfterPurchase() {
		if (!resumed)
			return;

		updateUi();
	}

	/**
	 * Re-enables the button that onBuy disabled, so the user can retry after dismissing the
	 * dialog.
	 */
	private void showPurchaseFailed() {
		buyContainer.setClickable(true);
		showMessageDialog(
				getString(R.string.premium_purchase_failed),
				getString(R.string.premium_ok_button_label)
		);
	}

	private void showRefreshFailed() {
		Toast.makeText(this, R.string.premium_refresh_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * The dialog can only be closed with its single neutral button, because back and outside taps
	 * are disabled.
	 */
	private void showMessageDialog(String message, String buttonText) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCancelable(false);
		alert.setMessage(message);
		alert.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				buttonText,
				(dialog, which) -> dialog.dismiss()
		);
		alert.show();
	}

	/**
	 * Returns early until onCreate has created billing. Premium status is checked before the
	 * billing state, so an owned purchase always shows the unlocked view whatever the connection
	 * state.
	 */
	private void updateUi() {
		if (billing == null)
			return;

		if (PremiumManager.getInstance().isPremium()) {
			lockedBlock.setVisibility(View.GONE);
			unlockedBlock.setVisibility(View.VISIBLE);
			buyContainer.setClickable(false);
			buyContainer.setBackgroundResource(R.drawable.translucent_green);
			buyTitle.setText(R.string.premium_inapp_thanks_title);
			noticeLine.setText(R.string.premium_inapp_thanks_notice);
			return;
		}

		lockedBlock.setVisibility(View.VISIBLE);
		unlockedBlock.setVisibility(View.GONE);

		switch (billing.getState()) {
			case INITIALIZING:
				buyContainer.setClickable(false);
				buyTitle.setText(R.string.premium_inapp_connecting);
				buyContainer.setBackgroundResource(R.drawable.translucent_black_button);
				noticeLine.setText("");
				break;

			// Leaves the background unchanged and only disables the button while prices and
			// purchases reload.
			case UPDATING_PRICE_AND_PURCHASES:
				buyContainer.setClickable(false);
				buyTitle.setText(R.string.premium_inapp_updating);
				noticeLine.setText("");
				break;

			case READY: {
				// An empty price leaves the button disabled and shows the refresh-failed notice
				// instead of a buy label.
				String price = billing.getPrice("premium");
				if (!price.isEmpty()) {
					buyContainer.setClickable(true);
					buyContainer.setBackgroundResource(R.drawable.get_premium_button);
					buyTitle.setText(String.format(getString(R.string.premium_inapp_buy), price));
					buyTitle.postInvalidate();
				} else {
					buyContainer.setClickable(false);
					noticeLine.setText(R.string.premium_refresh_failed);
				}

				// Checked after the price branch so it overrides it. With a price loaded and a
				// purchase pending, the button ends up disabled with the pending notice.
				if (billing.isPending()) {
					buyContainer.setClickable(false);
					buyContainer.setBackgroundResource(R.drawable.translucent_black_button);
					noticeLine.setText(R.string.premium_inapp_pending);
				}
				break;
			}

			case ERROR_BILLING_NOT_AVAILABLE:
			case ERROR_INITIALIZATION_FAILED:
				buyContainer.setClickable(false);
				noticeLine.setText(R.string.premium_inapp_billing_not_available);
				break;

			default:
				break;
		}
	}

	@Override
	public void onStateChanged(BillingManager.BillingState state) {
		if (!resumed)
			return;

		updateUi();
	}

	@Override
	public void onPurchased(List<String> purchases) {
		// Only the "premium" SKU counts, and it is saved only while the user is not yet premium.
		// The save happens even when paused; only the redraw waits for resume.
		for (String sku : purchases) {
			if ("premium".equals(sku) && !PremiumManager.getInstance().isPremium()) {
				PremiumManager.getInstance().savePurchaseResult(this, true);
				refreshAfterPurchase();
			}
		}
	}

	@Override
	public void onPending() {
		refreshIfResumed();
	}

	@Override
	public void onError() {
		showPurchaseFailed();
	}

	@Override
	public void onInventoryError() {
		showRefreshFailed();
	}

	/**
	 * Disables the button first so repeated taps do not start a second purchase flow.
	 * showPurchaseFailed or updateUi enables it again.
	 */
	public void onBuy(View view) {
		buyContainer.setClickable(false);
		billing.launchPurchaseFlow(this, "premium");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolbarHelper.setupToolbar(R.layout.activity_premium_purchase, R.id.app_toolbar, this);
		ToolbarHelper.setTitle(R.string.premium_title, this);

		buyContainer = findViewById(R.id.buy_container);
		buyTitle = findViewById(R.id.buy_title);
		lockedBlock = findViewById(R.id.lockedBlock);
		unlockedBlock = findViewById(R.id.unlockedBlock);
		noticeLine = findViewById(R.id.notice_line);

		// Set before billing starts, so state callbacks that arrive during setup redraw the
		// screen.
		resumed = true;

		billing = new BillingManagerImpl(getApplication(), this, "premium");
		billing.startConnection();

		updateUi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (billing != null) {
			billing.dispose();
		}
	}

	/**
	 * Returns true without inflating anything, so the bar shows only the toolbar's up button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, CuatroEnLinea.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (billing != null) {
			// Asks billing to reload prices and purchases, so a purchase completed elsewhere shows
			// up on return.
			billing.refresh();
		}
		updateUi();
	}
}
