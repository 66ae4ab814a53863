/*
 * Tests the main screen's number entry and call flow against the local server. It covers keypad
 * typing and editing, the request and call for a good number, and the states for invalid, unknown,
 * empty and overlong input. It also covers first-run setup of the own number, a dropped link, and
 * several diagnostic codes typed as numbers. Flow states are checked by value, matching the
 * FlowState constants.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.evdelix.comms.HereIAmService;
import com.evdelix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Request and call, and diagnostic codes, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void validNumberTypedOnTheKeypadCallsTheDialNumber() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.touchField(activity);
		assertTrue(activity.keypad.isVisible());
		Host.type(activity, "08001234567");
		assertEquals("08001234567", activity.phoneEditor.getText().toString());
		activity.findViewById(R.id.keypadCallButton).performClick();
		// The info line reads Checking number while the request is out. After the answer, the call
		// goes not to the typed number but to the dial number that the calling message also
		// carries, and the state is LAUNCHED (-2).
		assertTrue(Host.info(activity).startsWith("Checking number"));
		assertNotNull(Host.received("<request number=\"08001234567\""));
		Intent call = Host.started(Intent.ACTION_CALL);
		assertEquals("tel:03069990100", call.getDataString());
		assertTrue(Host.received("<calling").contains("dialnumber=\"03069990100\""));
		assertEquals(-2, WeQ4UModel.getFlowState(activity));
		assertTrue(Host.info(activity).startsWith("Yup that's a good one"));
	}

	@Test
	public void invalidAndUnknownNumbersOfferTheDirectCall() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.call(activity, "02000000000");
		// -21 is NOTINDB and -20 is INVALID. Only the invalid case is checked for the direct-call
		// button, which calls the typed number itself.
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == -21
				&& Host.info(activity).contains("not in our database"), 5000));

		Host.call(activity, "0800");
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == -20
				&& activity.directButton.getVisibility() == View.VISIBLE, 5000));
		assertTrue(Host.info(activity).contains("not valid for our service"));
		assertEquals("Call 0800 direct", activity.directButton.getText().toString());
		activity.directButton.performClick();
		assertEquals("tel:0800", Host.started(Intent.ACTION_CALL).getDataString());
	}

	@Test
	public void numberFieldEditing() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.touchField(activity);
		Host.type(activity, "0207946");
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		activity.phoneEditor.findViewById(R.id.backspaceButton).dispatchTouchEvent(down);
		// A touch down on backspace deletes one digit: 0207946 becomes 020794.
		assertEquals("020794", activity.phoneEditor.getText().toString());
		// With characters 1 to 4 selected (207), backspace deletes the selection: 020794 becomes
		// 094.
		activity.phoneEditor.getDestination().setSelection(1, 4);
		activity.phoneEditor.findViewById(R.id.backspaceButton).dispatchTouchEvent(down);
		assertEquals("094", activity.phoneEditor.getText().toString());
		activity.phoneEditor.findViewById(R.id.clearButton).performClick();
		assertEquals("", activity.phoneEditor.getText().toString());
		// Pasted text keeps only the number: +44 becomes a leading 0 and the digits stop at
		// eleven, giving 02079460123.
		activity.phoneEditor.inject("", "+44 (20) 7946 0123 999");
		assertEquals("02079460123", activity.phoneEditor.getText().toString());
		// Back is consumed while the keypad is up, and it hides the keypad.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.keypad.isVisible());
		assertEquals(View.GONE, activity.keypad.getVisibility());

		// Without animations the keypad comes and goes with the layout's padding unchanged.
		Settings.useHoneycomb = false;
		View editLayout = activity.findViewById(R.id.editLayout);
		int padding = editLayout.getPaddingTop();
		Host.touchField(activity);
		assertTrue(activity.keypad.isVisible());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(padding, editLayout.getPaddingTop());

		// A held backspace repeats until a parent cancels the gesture, then stops.
		View backspace = activity.phoneEditor.findViewById(R.id.backspaceButton);
		// Starting from eleven digits, the press and hold leave nine. A second after the cancel
		// there are still nine, so the repeat has stopped.
		backspace.dispatchTouchEvent(down);
		backspace.performLongClick();
		backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals("020794601", activity.phoneEditor.getText().toString());
		Host.waitUntil(() -> false, 1000);
		assertEquals("020794601", activity.phoneEditor.getText().toString());
	}

	@Test
	public void emptyOrOverlongFieldSendsNoRequest() throws Exception {
		WeQ4UActivity activity = Host.launch();
		activity.phoneEditor.setText("");
		// An empty field brings up the keypad instead of sending a request. A 21-digit number is
		// cleared, and no request reaches the server within half a second.
		activity.callButton.performClick();
		assertEquals(View.VISIBLE, activity.keypad.getVisibility());
		Host.call(activity, "012345678901234567890");
		assertEquals("", activity.phoneEditor.getText().toString());
		assertNull(Host.server.waitFor("<request", 500));
	}

	@Test
	public void firstRunStoresTheTypedNumberAsOwnNumber() throws Exception {
		Host.startServer();
		PreferenceHelper.setPreference(Host.app(), "myNumber", "DEFAULT_VALUE");
		WeQ4UActivity activity = Host.open();
		// Without an own number, the screen starts in MYNUMBER (-4) with 07 filled in. The first
		// call stores the number as the own number, returns to INIT (-1) and sends no request.
		assertEquals(-4, WeQ4UModel.getFlowState(activity));
		assertEquals("07", activity.phoneEditor.getText().toString());
		assertTrue(Host.info(activity).startsWith("Setting up WeQ4U"));
		Host.call(activity, "07700900555");
		assertEquals("07700900555", PreferenceHelper.getPreference(activity, "myNumber"));
		assertEquals(-1, WeQ4UModel.getFlowState(activity));
		assertNull(Host.server.waitFor("<request", 500));
	}

	@Test
	public void droppedLinkReturnsAPendingRequestToInit() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// CHECKING (-6) with the server gone falls back to INIT (-1).
		WeQ4UModel.setFlowState(-6);
		Host.server.stop();
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == -1, 5000));
	}

	@Test
	public void diagnosticCodesTakeTheirOwnPaths() throws Exception {
		WeQ4UActivity activity = Host.launch();
		Host.call(activity, "00000001");
		// Each diagnostic code is checked only by its visible effect. These are a state of
		// WAITINGOFFHOLD (3) with a stored timeAdd, a details dialog, a toast, a pending job due
		// after 20 seconds, a hung-up notification, and a cleared unlock preference with no
		// request sent.
		assertTrue(Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) == 3, 5000));
		assertEquals("503", PreferenceHelper.getPreference(activity, "timeAdd"));

		Host.call(activity, "5511");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App details", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Host.call(activity, "5515");
		assertTrue(Host.waitUntil(() -> "Test toast".equals(ShadowToast.getTextOfLatestToast()), 2000));

		Host.call(activity, "5534");
		JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo job = jobs.getPendingJob(HereIAmService.JOBID);
		assertEquals(20000, job.getMinLatencyMillis());

		Host.call(activity, "5536");
		assertEquals("The Call Centre has Hung Up!", Host.notificationTitle());

		PreferenceHelper.setPreference(activity, "03_unlock_expires", "123");
		Host.call(activity, "5542");
		assertEquals("DEFAULT_VALUE", PreferenceHelper.getPreference(activity, "03_unlock_expires"));
		assertNull(Host.server.waitFor("<request", 300));
		assertFalse(Host.server.getReceived().isEmpty());
	}
}
