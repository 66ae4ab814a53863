// Plain stand-in for com.android.billingclient.api (Google Play Billing Library), not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
	public static final class PurchaseState { public static final int PURCHASED = 1; }

	private final String sku, purchaseToken;
	private final long purchaseTime;
	private final int purchaseState;
	boolean acknowledged;

	/**
	 * Built from plain fields here; the real Purchase is built from the Play JSON and its
	 * signature.
	 */
	public Purchase(String sku, String purchaseToken, long purchaseTime, int purchaseState) {
		this.sku = sku; this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime; this.purchaseState = purchaseState;
	}

	public ArrayList<String> getSkus() { ArrayList<String> l = new ArrayList<String>(); l.add(sku); return l; }
	public String getPurchaseToken() { return purchaseToken; }
	public long getPurchaseTime() { return purchaseTime; }
	public int getPurchaseState() { return purchaseState; }
	public boolean isAcknowledged() { return acknowledged; }
	@Override public String toString() { return "Purchase(" + sku + ", " + purchaseToken + ", state " + purchaseState + ", ack " + acknowledged + ")"; }
}
