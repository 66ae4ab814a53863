// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku, title, price;
	/**
	 * Built from three fields; the real one parses JSON.
	 */
	public SkuDetails(String sku, String title, String price) { this.sku = sku; this.title = title; this.price = price; }
	public String getSku() { return sku; }
	@Override public String toString() { return "SkuDetails(" + sku + ", " + title + ", " + price + ")"; }
}
