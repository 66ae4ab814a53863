// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;
	public BillingResult(int responseCode) { this.responseCode = responseCode; }
	public int getResponseCode() { return responseCode; }
	@Override public String toString() { return "BillingResult(" + responseCode + ")"; }
}
