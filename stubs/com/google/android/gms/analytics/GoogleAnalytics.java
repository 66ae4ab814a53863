// Plain stand-in for com.google.android.gms.analytics (Google Analytics), not the real library.
package com.google.android.gms.analytics;

import android.content.Context;

/** Makes trackers that send nothing anywhere. */
public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
	private GoogleAnalytics() {}
	public static GoogleAnalytics getInstance(Context context) { return INSTANCE; }
	public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }
	/**
	 * Loads no XML config, unlike the real one.
	 */
	public Tracker newTracker(int configResId) { return new Tracker("xml:" + configResId); }
}
