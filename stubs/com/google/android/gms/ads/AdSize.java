// Plain stand-in for com.google.android.gms.ads (Google Mobile Ads SDK), not the real library.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	private final int width, height;
	private AdSize(int width, int height) { this.width = width; this.height = height; }
	@Override public String toString() { return width + "x" + height; }
}
