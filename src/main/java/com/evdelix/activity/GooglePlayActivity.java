/*
 * Manages a Google Play Billing subscription that unlocks the "03" feature, keeping its unlock
 * expiry as a millisecond timestamp string under the "03_unlock_expires" preference. onCreate
 * builds the billing client with this activity as purchase listener, and onResume connects it when
 * not connected. Once setup succeeds, the connection callback loads SKU details, retries any token
 * saved under "unacknowledged_purchase", then queries owned subscriptions. Each sighting of the
 * annual SKU, in that query or in a new purchase, pushes the expiry to one week from now; a query
 * that finds none clears it only when it is more than three days past. isEnabled03 reads the
 * expiry and, near or just after it, starts a throttled recheck.
 */
package com.evdelix.activity;

import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GooglePlayActivity extends GoogleAdvertisingActivity implements
		PurchasesUpdatedListener {

	/**
	 * Static, so it is shared by every instance; it stays null until a SKU details response
	 * containing SKU_03_ANNUAL arrives, and launch03Purchase passes whatever it holds to the
	 * billing flow.
	 */
	public static SkuDetails sku03Annual = null;

	static String SKU_MONTHLY = "noads_monthly_subscription_version1";
	
	static String SKU_03_ANNUAL = "03_annual_unlock";

	/**
	 * Durations in milliseconds, built from long literals so the products are computed in long:
	 * ONE_YEAR is 366 * 86,400,000 = 31,622,400,000, which would overflow an int (maximum
	 * 2,147,483,647).
	 */
	static long ONE_WEEK = 7l * 24l * 60l * 60l * 1000l;
	static long THREE_DAYS = 3l * 24l * 60l * 60l * 1000l;
	static long ONE_DAY = 24l * 60l * 60l * 1000l;
	static long ONE_YEAR = 366l * 24l * 60l * 60l * 1000l;

	/**
	 * Set true only when setup returns OK and false on disconnect; safeGetPurchaseDetails and
	 * acknowledgePurchase both check it before using the client.
	 */
	private boolean billingConnected = false;
	private BillingClient billingClient = null;

	/**
	 * For a stored expiry T: before T minus three days it returns true with no check; from then
	 * until T it returns true and rechecks; from T until T plus three days it still returns true
	 * and rechecks; later it returns false. An unset preference returns false without any check.
	 */
	public boolean isEnabled03() {
		final String expiry = PreferenceHelper.getPreference(this,
				"03_unlock_expires");

		if (expiry != null && !expiry.equals("DEFAULT_VALUE")) {
			try {
				final long expiryTime = Long.parseLong(expiry);
				if (System.currentTimeMillis() < expiryTime) {
					if (System.currentTimeMillis() > expiryTime - THREE_DAYS) {
						MLog.info("03 expiry is soon - checking purchase details.");
						safeGetPurchaseDetails();
					}
					return true;
				}
				if (System.currentTimeMillis() < expiryTime + THREE_DAYS) {
					MLog.info("03 expiry is recent - checking purchase details.");
					safeGetPurchaseDetails();
					return true;
				}
			} catch (Exception ex) {
				MLog.error("Exception checking 03 enablement", ex);
			}
			// Reached both when the expiry is over three days past and when parsing fails; the
			// recheck is asynchronous, so any refreshed expiry only affects later calls, and this
			// one still returns false.
			safeGetPurchaseDetails();
		}
		return false;
	}

	public void onPurchaseMonthly() {
		setPreference("NoAds", "Monthly");
		loadBannerAd();
		updateDisplay();
	}

	/**
	 * Clears the static removedAd flag before the banner is reloaded and the display updated.
	 */
	public void onExpireMonthly() {
		setPreference("NoAds", "Expired");
		removedAd = false;
		loadBannerAd();
		updateDisplay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The listener is this activity, so every purchase result from this client arrives in
	 * onPurchasesUpdated.
	 */
	private void createBillingClient() {
		MLog.info("Creating billing client");
		this.billingClient = BillingClient.newBuilder(GooglePlayActivity.this)
				.setListener(GooglePlayActivity.this).enablePendingPurchases()
				.build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MLog.info("onCreate() called");
		super.onCreate(savedInstanceState);
		createBillingClient();
	}

	/**
	 * Static, so the five-second throttle is shared by all instances; the initial -1 makes the
	 * first call pass.
	 */
	static long lastSafePurchaseCheck = -1l;

	// Throttles purchase checks to at most one every 5 seconds
	private void safeGetPurchaseDetails() {
		if (System.currentTimeMillis() - lastSafePurchaseCheck < 5000l) {
			MLog.info("Not checking purchases - did within 5s");
			return;
		}
		// Recorded before the posted work runs, so a burst of calls within five seconds schedules
		// only one check.
		lastSafePurchaseCheck = System.currentTimeMillis();
		// Runs 100 ms later on mHandler; if not connected it connects instead, and the
		// connection's success callback calls getPurchaseDetails itself, so both branches end in a
		// purchase query.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (GooglePlayActivity.this.billingClient == null
						|| !GooglePlayActivity.this.billingConnected) {
					GooglePlayActivity.this.connectBilling();
				} else {
					try {
						getPurchaseDetails();
					} catch (Exception ex) {
						MLog.error("Exception getting purchase details!", ex);
					}
				}
			}
		}, 100);
	}

	private void getPurchaseDetails() {
		MLog.info("Getting purchase details");
		if (this.billingClient == null) {
			createBillingClient();
		}
		this.billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(
						BillingClient.SkuType.SUBS).build(),
				new PurchasesResponseListener() {

					@Override
					public void onQueryPurchasesResponse(BillingResult result,
							List<Purchase> purchases) {
						MLog.info("Got purchases " + purchases);
						// A null or empty list leaves the stored expiry untouched; only a
						// non-empty list without the annual SKU reaches disable03.
						if (purchases == null || purchases.size() == 0) {
							MLog.info("No purchases");
						} else {
							boolean set03 = false;
							for (Purchase purchase : purchases) {
								ArrayList<String> skus = purchase.getSkus();
								MLog.info("Got purchase " + purchase);
								if (purchase != null) {
									for (String sku : skus) {
										MLog.info("Got purchase sku " + sku
												+ " cf " + SKU_03_ANNUAL + " "
												+ System.currentTimeMillis()
												+ " "
												+ purchase.getPurchaseTime()
												+ " "
												+ new Date(purchase
														.getPurchaseTime())
												+ " "
												+ new Date(purchase
														.getPurchaseTime()
														+ ONE_YEAR));
										if (SKU_03_ANNUAL.equals(sku)) {
											set03 = true;
											// The new expiry counts from now rather than from the
											// purchase time: at now = 1,000,000 it is 605,800,000,
											// and enable03 ignores it if the stored expiry is
											// already later.
											enable03(System.currentTimeMillis()
													+ ONE_WEEK);
										}
									}
								}
							}
							if (set03 == false) {
								disable03();
							}
						}
					}
				});
	}

	/**
	 * Clears the expiry only when now minus expiry is at least THREE_DAYS (259,200,000 ms): with
	 * expiry T, now T+2 days keeps it and T+4 days resets it; a future expiry gives a negative
	 * difference and is kept.
	 */
	public void disable03() {
		final String expiry = PreferenceHelper.getPreference(this,
				"03_unlock_expires");
		if ("DEFAULT_VALUE".equals(expiry)) {
			return;
		}
		final long expiryTime = Long.parseLong(expiry);
		if (System.currentTimeMillis() - expiryTime < THREE_DAYS) {
			return;
		}
		PreferenceHelper.setPreference(this,
				"03_unlock_expires",
				"DEFAULT_VALUE");
	}

	/**
	 * Only moves the expiry later: an equal or later value is written and an earlier one ignored;
	 * if the stored value cannot be parsed, the error is logged and the new value overwrites it.
	 */
	private void enable03(long expiry) {
		MLog.info("Enabling 03 " + new Date(expiry));
		if (!"DEFAULT_VALUE".equals(getPreference(
				"03_unlock_expires"))) {
			try {
				final Long currentExpiry = Long.parseLong(getPreference(
						"03_unlock_expires"));
				if (currentExpiry > expiry) {
					MLog.info("Set to expire earlier than current expiry - ignoring.");
					return;
				}
			} catch (Exception ex) {
				MLog.error(
						"Could not parse current expiry " + getPreference(
								"03_unlock_expires"), ex);
			}
		}

		PreferenceHelper.setPreference(this, "03_unlock_expires", expiry + "");
	}

	/**
	 * Becomes non-null after the first response, which makes connectBilling skip the SKU query on
	 * later reconnects.
	 */
	List<SkuDetails> skuDetailsList = null;

	private void getSkuDetails() {
		MLog.info("Getting SKU Details");
		if (billingClient == null) {
			createBillingClient();
		}

		List<String> skuList = new ArrayList<String>();
		skuList.add(SKU_03_ANNUAL);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {

					@Override
					public void onSkuDetailsResponse(BillingResult result,
							List<SkuDetails> skuDetailsList) {
						MLog.info("Got skuDetailsList" + skuDetailsList);
						// The callback parameter shadows this field, so the qualified name is
						// needed to store the response.
						GooglePlayActivity.this.skuDetailsList = skuDetailsList;
						for (SkuDetails details : skuDetailsList) {
							if (SKU_03_ANNUAL.equals(details.getSku())) {
								sku03Annual = details;
							}
						}
					}
				});

	}

	/**
	 * On OK it sets the flag, queries SKU details once, retries a pending acknowledgement, then
	 * queries purchases; on any other code it only logs, leaving the next onResume or
	 * safeGetPurchaseDetails call to try again.
	 */
	private void connectBilling() {
		if (billingClient == null) {
			MLog.info("Creating billing client");
			createBillingClient();
		}
		MLog.info("Connecting to Google Play");
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult resultCode) {
				if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					MLog.info("Connected to billing.");
					billingConnected = true;
					if (skuDetailsList == null) {
						getSkuDetails();
					}

					// A token left in "unacknowledged_purchase" by an earlier session is retried
					// here, before the purchase query.
					if (!PreferenceHelper.getPreference(
							GooglePlayActivity.this,
							"unacknowledged_purchase")
							.equals("DEFAULT_VALUE")) {
						acknowledgePurchase(PreferenceHelper.getPreference(
								GooglePlayActivity.this,
								"unacknowledged_purchase"));
					}
					getPurchaseDetails();
				} else {
					MLog.info("Billing Response is " + resultCode
							.getResponseCode());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				MLog.info("Billing disconnected");
				billingConnected = false;
			}
		});
	}

	@Override
	public void onResume() {
		MLog.info("onResume() called " + billingConnected);
		// Connecting takes the place of the isEnabled03 check here, because a successful setup
		// queries purchases anyway.
		if (!billingConnected) {
			connectBilling();
			super.onResume();
		} else {
			super.onResume();
			isEnabled03();
		}
	}

	public void launch03Purchase() {
		MLog.info("Launching 03 purchase " + sku03Annual);
		final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(sku03Annual).build();
		// The returned result only reports whether the flow launched; the purchase outcome arrives
		// later in onPurchasesUpdated.
		final BillingResult response = billingClient.launchBillingFlow(
				GooglePlayActivity.this, flowParams);
		MLog.info("03 Purchase Response Code " + response.getResponseCode());
	}

	/**
	 * Does nothing when not connected, leaving the token in "unacknowledged_purchase" for
	 * connectBilling to retry; the callback sends a second message and clears that preference
	 * whatever the result code.
	 */
	private void acknowledgePurchase(final String purchaseToken) {
		MLog.info("Acknowledging Purchase " + purchaseToken);
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
				.newBuilder().setPurchaseToken(purchaseToken).build();
		if (billingClient != null && billingConnected) {
			final String message = CommsActivity.makeMessage(
					"PurchaseAcknowlege", "token", purchaseToken);
			write(message);
			billingClient.acknowledgePurchase(acknowledgePurchaseParams,
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(
								BillingResult result) {
							MLog.info("Purchase Acknowledged");
							final String message = CommsActivity
									.makeMessage("PurchaseAcknowleged", "token",
											purchaseToken);
							write(message);
							PreferenceHelper.setPreference(
									GooglePlayActivity.this,
									"unacknowledged_purchase",
									"DEFAULT_VALUE");
						}
					});
		}
	}

	/**
	 * A null list is checked first, so it only logs even with an error code. For each PURCHASED
	 * entry the token is saved, the annual SKU extends the expiry and sends a Purchase message,
	 * then an acknowledgement is requested if needed; other states are skipped. USER_CANCELED logs
	 * and any other code shows a toast.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
			List<Purchase> purchases) {
		if (purchases == null) {
			MLog.info("Purchases updated with null purchase!");
		} else if (billingResult
				.getResponseCode() == BillingClient.BillingResponseCode.OK
				&& purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase == null) {
					MLog.info("Null purchase!");
				} else {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

						// Saved before acknowledging so that connectBilling can retry the
						// acknowledgement if the call below does not complete.
						PreferenceHelper.setPreference(GooglePlayActivity.this,
								"unacknowledged_purchase",
								purchase.getPurchaseToken());

						if (purchase.getSkus() != null && purchase.getSkus()
								.contains(SKU_03_ANNUAL)) {
							final String message = CommsActivity.makeMessage(
									"Purchase", "sku", SKU_03_ANNUAL);
							write(message);
							enable03(System.currentTimeMillis() + ONE_WEEK);
						} else {
							MLog.info("Purchase does NOT contain "
									+ SKU_03_ANNUAL);
						}
						if (!purchase.isAcknowledged()) {
							acknowledgePurchase(purchase.getPurchaseToken());
						}
					}
				}
			}
		} else if (billingResult
				.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			MLog.info("User cancelled purchase.");
		} else {
			toast("An error occurred");
		}
	}

	static String trackName = null;
}
