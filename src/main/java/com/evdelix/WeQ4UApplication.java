/*
 * Application subclass that logs its creation, keeps the application context and lazily builds
 * Google Analytics trackers cached per TrackerName.
 */
package com.evdelix;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evdelix.util.MLog;

import java.util.HashMap;

public class WeQ4UApplication extends Application {
	
	public static enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER
	}
	
	private static final String PROPERTY_ID = "UA-00000000-0";
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Synchronized so concurrent first calls create only one tracker per name; APP_TRACKER uses
	 * the property id, GLOBAL_TRACKER the XML config, and the stored result is returned on later
	 * calls.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if(!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker mTracker = null;
			if(trackerId == TrackerName.APP_TRACKER) {
				mTracker = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				mTracker = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, mTracker);
		}
		return mTrackers.get(trackerId);
	}
	
	public Context appContext = null;

	@Override
	public void onCreate() {
		MLog.info("Application created");
		super.onCreate();
		appContext = getApplicationContext();
	}
}
