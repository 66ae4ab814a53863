/*
 * Tests server-pushed alerts, toasts, video alerts, feedback requests and the video panel end to
 * end. Each test launches the app against the local server through Host, pushes XML, then checks
 * the dialog or started intent and the reply the app sent back. Host.tearDown after each test
 * stops the server and service and resets the static flags the next test depends on.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.evdelix.activity.Feedback;
import com.evdelix.activity.YouTubeActivity;
import com.evdelix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Server alerts, feedback and the video panel.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * Polls for up to five seconds until the newest dialog has this title, because a dialog from
	 * an earlier push stays the latest until the new one is built. The "" + turns the CharSequence
	 * title into a String, and null into "null".
	 */
	private static AlertDialog dialogTitled(String title) {
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, "" + shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void alertButtonsReportAndTelActionCalls() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// Attributes arrive URL-encoded, with + for a space and %3A for a colon. The asserted
		// title and button text show that the app decodes them.
		Host.server.push("<alert title=\"Try+this\" message=\"A+better+line\" actionName=\"Call+it\" cancelName=\"Later\" action=\"tel%3A02079460123\" />");
		AlertDialog dialog = dialogTitled("Try this");
		assertEquals("Call it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The app reports the alert as SHOWING before the user presses anything.
		assertNotNull(Host.received("<alert status=\"SHOWING\""));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(Host.received("<alertAction response=\"ok\""));
		assertEquals("tel:02079460123", Host.started(Intent.ACTION_CALL).getDataString());

		// Each alert gets its own title so dialogTitled cannot match the dialog already dismissed.
		// The negative button reports cancel; the positive one opens a web action with
		// ACTION_VIEW.
		Host.server.push("<alert title=\"Site\" message=\"See\" actionName=\"Open\" cancelName=\"No\" action=\"http%3A%2F%2Fwww.app-host.example%2F\" />");
		dialogTitled("Site").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(Host.received("<alertAction response=\"cancel\""));
		Host.server.push("<alert title=\"Site2\" message=\"See\" actionName=\"Open\" cancelName=\"No\" action=\"http%3A%2F%2Fwww.app-host.example%2F\" />");
		dialogTitled("Site2").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://www.app-host.example/", Host.started(Intent.ACTION_VIEW).getDataString());

		Host.server.push("<toast message=\"Hello+there\" bg=\"green\" pos=\"high\" />");
		assertTrue(Host.waitUntil(() -> "Hello there".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void alertWhilePausedIsStoredAndShownOnReturnUnlessOld() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// Paused behind Auto Use, the app stores the alert and answers stored instead of showing
		// it. Returning shows it, and pressing OK clears the stored copy.
		Host.pauseBehindAutoUse();
		Host.server.push("<alert title=\"Later\" message=\"Stored\" actionName=\"OK\" cancelName=\"\" action=\"\" />");
		assertNotNull(Host.received("<alertResponse response=\"stored\""));
		Host.returnFromAutoUse();
		dialogTitled("Later").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("DEFAULT_VALUE", PreferenceHelper.getPreference(activity, "storedAlert"));

		Host.pauseBehindAutoUse();
		Host.server.push("<alert title=\"Stale\" message=\"Old\" actionName=\"OK\" cancelName=\"\" action=\"\" />");
		// Capturing the old receive time lets the wait tell that the new alert was stored, not
		// just that a stored alert exists.
		String before = PreferenceHelper.getPreference(activity, "storedAlertReceived");
		assertTrue(Host.waitUntil(() -> PreferenceHelper.getPreference(activity, "storedAlert").contains("Stale")
				&& !before.equals(PreferenceHelper.getPreference(activity, "storedAlertReceived")), 5000));
		// Backdated 21 seconds, the stored alert is judged too old on return. The app answers
		// timedout and shows no dialog, so the latest dialog is still the earlier one.
		PreferenceHelper.setPreference(activity, "storedAlertReceived", "" + (System.currentTimeMillis() - 21000));
		Host.returnFromAutoUse();
		assertNotNull(Host.received("<alertResponse response=\"timedout\""));
		assertEquals("Later", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void videoAlertOpensYouTubeActivityAndReportsTheButton() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.server.push("<videoalert message=\"Watch+this\" actionName=\"Go\" buttonURL=\"http%3A%2F%2Fwww.app-host.example%2Fv\" videoURL=\"https%3A%2F%2Fwww.app-host.example%2Fembed\" />");
		// started(null) takes the next started activity whatever its action. Here it is the video
		// screen's intent, which is then built as a real activity.
		Intent intent = Host.started(null);
		assertEquals(YouTubeActivity.class.getName(), intent.getComponent().getClassName());
		YouTubeActivity video = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
		assertEquals("Go", ((android.widget.Button) video.findViewById(R.id.alertButton)).getText().toString());
		video.findViewById(R.id.alertButton).performClick();
		assertNotNull(Host.received("<alertAction response=\"ok\""));
		assertEquals("http://www.app-host.example/v", Host.started(Intent.ACTION_VIEW).getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());

		// Delivering RESULT_CANCELED for that intent, as if the video screen closed without its
		// button being pressed, makes the app report cancel.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, new Intent());
		assertNotNull(Host.received("<alertAction response=\"cancel\""));
	}

	@Test
	public void feedbackRequestOpensFeedbackOnceAndSendsTheAnswer() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.server.push("<feedback requestid=\"171570\" callerid=\"07700900123\" destination=\"08081570123\" realdestination=\"03069990123\" status=\"9\" />");
		Intent intent = Host.started(null);
		assertEquals(Feedback.class.getName(), intent.getComponent().getClassName());
		// Calling doFeedback again starts nothing, since feedbackShown already holds this
		// request's receive time.
		activity.doFeedback();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		Feedback feedback = Robolectric.buildActivity(Feedback.class, intent).setup().get();
		assertTrue(((android.widget.TextView) feedback.findViewById(R.id.feedbackLabel)).getText().toString()
				.contains("08081570123"));
		// With neither yes nor no chosen, the click is ignored and the screen stays open.
		feedback.findViewById(R.id.feedbackButton).performClick();
		assertFalse(feedback.isFinishing());
		((RadioButton) feedback.findViewById(R.id.radioNo)).setChecked(true);
		assertEquals(View.VISIBLE, ((View) feedback.findViewById(R.id.radioOther).getParent()).getVisibility());
		((RadioButton) feedback.findViewById(R.id.radioOther)).setChecked(true);
		feedback.findViewById(R.id.feedbackButton).performClick();
		String answer = Host.received("<feedbackResponse");
		// The reason sent is the checked button's label, Other.
		assertTrue(answer.contains("requestid=\"171570\"") && answer.contains("answer=\"no\"")
				&& answer.contains("reason=\"Other\""));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void videoPanelShowsInItsWindowAndItsButtonTurnsItOff() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// Waiting for the ACK makes sure the preference is applied before the call starts.
		Host.server.push("<preference key=\"showCrowdJustice\">true</preference>");
		Host.received("<ACK");
		Host.call(activity, "5522");
		assertEquals(View.GONE, activity.mainVideoAlertButton.getVisibility());
		Host.server.push("<openrequest status=\"CANCELLED\" />");
		// The panel button is hidden during the call and appears once the request ends as
		// CANCELLED. Shown and clicked are each reported, and the click turns the panel's
		// preference off.
		assertTrue(Host.waitUntil(() -> activity.mainVideoAlertButton.getVisibility() == View.VISIBLE, 5000));
		assertEquals("Save WeQ4U", activity.mainVideoAlertButton.getText().toString());
		assertNotNull(Host.received("<cjmessage action=\"shown\""));
		activity.mainVideoAlertButton.performClick();
		assertNotNull(Host.received("<cjmessage action=\"clicked\""));
		assertEquals("https://queuehelper.example/crowdjustice", Host.started(Intent.ACTION_VIEW).getDataString());
		assertEquals("false", PreferenceHelper.getPreference(activity, "showCrowdJustice"));
	}
}
