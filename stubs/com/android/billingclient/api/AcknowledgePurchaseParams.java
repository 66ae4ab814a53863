// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	final String purchaseToken;
	private AcknowledgePurchaseParams(String purchaseToken) { this.purchaseToken = purchaseToken; }
	public static Builder newBuilder() { return new Builder(); }
	public static class Builder {
		private String purchaseToken;
		public Builder setPurchaseToken(String t) { purchaseToken = t; return this; }
		/**
		 * A missing token is accepted here; the real build() throws.
		 */
		public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(purchaseToken); }
	}
}
