// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

public class QueryPurchasesParams {
	final String productType;
	private QueryPurchasesParams(String productType) { this.productType = productType; }
	public static Builder newBuilder() { return new Builder(); }
	public static class Builder {
		private String productType;
		public Builder setProductType(String t) { productType = t; return this; }
		public QueryPurchasesParams build() { return new QueryPurchasesParams(productType); }
	}
}
