/*
 * Drives the main screen through queue states by pushing server messages over a running link. It
 * then watches the model, the labels, the cancel button, dialogs and notifications respond. Pushed
 * messages are handled off the test thread, so checks poll through Host.waitUntil with a
 * five-second limit. tearDown resets Host after every test, so static state such as the flow state
 * does not carry into the next test.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.evdelix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Queue progress from the server's openrequest and Notify messages.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void queueStatusesTimerAndConfirmedCancel() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.server.push("<openrequest status=\"PENDING\" />");
		assertTrue(Host.waitUntil(() -> Host.info(activity).startsWith("OK we've found your call"), 5000));
		Host.server.push("<openrequest status=\"WAITINGOFFHOLD\" queuetime=\"30\" />");
		// Waits for both the flow state, 3 being WAITINGOFFHOLD in FlowState, and the Queue Time
		// label, because the two need not update at the same moment.
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == 3
				&& activity.timeLabel.getText().toString().startsWith("Queue Time"), 5000));
		assertTrue(Host.info(activity).startsWith("OK Great! We're queueing for you"));
		assertEquals(View.VISIBLE, activity.cancelButton.getVisibility());

		// Cancelling goes through a Cancel Call dialog; pressing its positive button is what sends
		// the cancel message to the server.
		activity.cancelButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel Call", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(Host.received("<cancel"));

		// A BUSY status after the cancel moves the model to 7 and removes the cancel button from
		// the layout with GONE.
		Host.server.push("<openrequest status=\"BUSY\" />");
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == 7
				&& activity.cancelButton.getVisibility() == View.GONE, 5000));
	}

	@Test
	public void agentAnswerWhilePausedBringsTheAppBackAndNotifies() throws Exception {
		// Starts from a queued call with the main screen paused, so the Notify arrives while the
		// screen is in the background.
		WeQ4UActivity activity = Host.queueingThenPaused();
		Host.server.push("<Notify status=\"AGENTANSWER\" />");
		// The Notify is acknowledged to the server before the other effects are checked.
		assertNotNull(Host.received("<ACK"));
		assertEquals(WeQ4UActivity.class.getName(), Host.started(Intent.ACTION_MAIN).getComponent().getClassName());
		assertTrue(Host.waitUntil(() -> "WeQ4U has found you an agent!".equals(Host.notificationTitle()), 5000));
		// The agent answer leaves the model at 4.
		assertEquals(4, WeQ4UModel.getFlowState(activity));
	}

	@Test
	public void agentHangingUpWhileQueueingNotifiesWithNoScreenBound() throws Exception {
		WeQ4UActivity activity = Host.queueingThenPaused();
		Host.server.push("<Notify status=\"AGENTHUNGUP\" />");
		// With no screen bound, the hang-up still reaches the model as -10 and raises a
		// notification. The hang-up text only shows once the screen is resumed and pending work
		// has been pumped.
		assertTrue(Host.waitUntil(() -> "The Call Centre has Hung Up!".equals(Host.notificationTitle()), 5000));
		assertEquals(-10, WeQ4UModel.getFlowState(activity));
		Host.activity.resume();
		Host.pump();
		assertTrue(Host.info(activity).contains("The Call Centre has hung up on us!"));
	}

	@Test
	public void pauseCollapsesEndedStatesAndResumeResetsStaleLaunches() throws Exception {
		WeQ4UActivity activity = Host.launch();
		PreferenceHelper.setPreference(activity, "dialNumber", "03069990555");
		// Pausing with -20 leaves 11 (DONE in FlowState) and resets the stored dial number to the
		// main access number.
		WeQ4UModel.setFlowState(-20);
		Host.activity.pause();
		Host.pump();
		assertEquals(11, WeQ4UModel.getFlowState(activity));
		assertEquals("03069990000", PreferenceHelper.getPreference(activity, "dialNumber"));
		WeQ4UModel.setFlowState(-2);
		// Backdating lastLaunch by six seconds is what makes resume move -2 to -3.
		activity.lastLaunch = System.currentTimeMillis() - 6000;
		Host.activity.resume();
		assertEquals(-3, WeQ4UModel.getFlowState(activity));
	}
}
