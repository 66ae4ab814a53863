// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final List<String> skus;
	final String type;
	private SkuDetailsParams(List<String> skus, String type) { this.skus = skus; this.type = type; }
	public static Builder newBuilder() { return new Builder(); }
	public static class Builder {
		private List<String> skus = new ArrayList<String>();
		private String type;
		public Builder setSkusList(List<String> s) { skus = new ArrayList<String>(s); return this; }
		public Builder setType(String t) { type = t; return this; }
		public SkuDetailsParams build() { return new SkuDetailsParams(skus, type); }
	}
}
