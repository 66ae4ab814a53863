// Plain stand-in for com.google.android.gms.analytics (Google Analytics), not the real library.
package com.google.android.gms.analytics;

/** The app only keeps trackers; it calls nothing on them. */
public class Tracker {
	private final String id;
	Tracker(String id) { this.id = id; }
	@Override public String toString() { return "Tracker(" + id + ")"; }
}
