// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Never grants a purchase itself; callbacks are posted to the main looper. */
public class BillingClient {
	public static final class SkuType { public static final String SUBS = "subs"; }
	public static final class BillingResponseCode { public static final int OK = 0, USER_CANCELED = 1; }

	private static final List<Purchase> purchases = new ArrayList<Purchase>();
	private static PurchasesUpdatedListener currentListener;
	private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	public static Builder newBuilder(Context context) { return new Builder(); }

	public static class Builder {
		private PurchasesUpdatedListener listener;
		public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
		public Builder enablePendingPurchases() { return this; }
		public BillingClient build() { currentListener = listener; return new BillingClient(listener); }
	}

	/** Test hook: the only way a purchase appears. Later queries return it. */
	public static void addTestPurchase(final Purchase p) {
		purchases.add(p);
		final PurchasesUpdatedListener l = currentListener;
		if (l != null) post(() -> l.onPurchasesUpdated(OK, new ArrayList<Purchase>(Collections.singletonList(p))));
	}

	/** Test hook: forget added purchases and the last registered listener. */
	public static void clearTestPurchases() { purchases.clear(); currentListener = null; }

	/**
	 * Always reports OK without connecting; the real client binds to the Play service and can fail
	 * or disconnect.
	 */
	public void startConnection(final BillingClientStateListener l) {
		post(() -> l.onBillingSetupFinished(OK));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
		final List<SkuDetails> list = new ArrayList<SkuDetails>();
		if (SkuType.SUBS.equals(params.type) && params.skus.contains("03_annual_unlock"))
			list.add(new SkuDetails("03_annual_unlock", "03 annual unlock", "£9.99"));
		post(() -> l.onSkuDetailsResponse(OK, list));
	}

	/**
	 * Ignores the product type and returns every added purchase; the real client filters by type.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
		final List<Purchase> list = new ArrayList<Purchase>(purchases);
		post(() -> l.onQueryPurchasesResponse(OK, list));
	}

	/**
	 * Always answers USER_CANCELED, where the real call opens the purchase screen.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
		if (listener != null) post(() -> listener.onPurchasesUpdated(canceled, new ArrayList<Purchase>()));
		return canceled;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
		for (Purchase p : purchases) if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
		post(() -> l.onAcknowledgePurchaseResponse(OK));
	}
}
