// Plain stand-in for com.google.android.gms.ads (Google Mobile Ads SDK), not the real library.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {}
	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
