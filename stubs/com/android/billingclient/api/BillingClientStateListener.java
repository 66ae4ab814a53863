// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);
	void onBillingServiceDisconnected();
}
