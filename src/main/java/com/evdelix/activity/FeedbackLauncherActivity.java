/*
 * Reads the time the service stored with the feedback request. It opens Feedback only if that
 * request has not yet been shown and is younger than Settings.feedbackTimeout milliseconds, and it
 * records that time in the static feedbackShown.
 */
package com.evdelix.activity;

import android.content.Intent;

import com.evdelix.Settings;
import com.evdelix.util.MLog;

/**
 * Opens the Feedback screen for a feedback request the service stored.
 */
public class FeedbackLauncherActivity extends AlertActivity {

	/**
	 * When the request last shown was received; -1 when a new one has not been shown.
	 */
	public static long feedbackShown = -1;

	/**
	 * Opens Feedback once for each request, and only while it is fresh.
	 */
	public void doFeedback() {
		String received = getPreference("feedbackReceived");
		// DEFAULT_VALUE is what an unset preference reads as, so no request has been stored.
		if ("DEFAULT_VALUE".equals(received)) {
			MLog.info("No feedback request.");
			return;
		}
		long receivedTime = Long.parseLong(received);
		if (receivedTime == feedbackShown) {
			MLog.info("Feedback already shown.");
			return;
		}
		if (System.currentTimeMillis() - receivedTime > Settings.feedbackTimeout) {
			MLog.info("Feedback request too old.");
			return;
		}
		feedbackShown = receivedTime;
		Feedback.launching = true;
		startActivity(new Intent(this, Feedback.class));
	}
}
