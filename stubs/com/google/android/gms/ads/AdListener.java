// Plain stand-in for com.google.android.gms.ads (Google Mobile Ads SDK), not the real library.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {}
	public void onAdFailedToLoad(LoadAdError error) {}
	public void onAdOpened() {}
	public void onAdLoaded() {}
}
