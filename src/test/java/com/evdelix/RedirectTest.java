/*
 * Exercises call redirection, end-of-call handling, boot scheduling and the periodic check-in by
 * calling the Android entry points directly. The redirection service is reached through its
 * binder, the receivers through onReceive, and the job service through onStartJob. Server answers
 * come from Host's server or from one-shot loopback sockets opened in a test. The port of such a
 * socket is written to the port preference so the code under test connects there. tearDown
 * restores the static redirect timeout and last-call marker that the tests change.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;
import com.evdelix.comms.HereIAmService;
import com.evdelix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Auto Use redirection, end of call, and boot and check-in, each from the class Android calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

	/** Records what the redirection service decided, as telecom would. */
	static class Outcome extends ICallRedirectionAdapter.Stub {
		/**
		 * The decision last reported: "cancel", "unmodified" or the redirect target URI as text;
		 * null until the service has answered.
		 */
		String result;

		public void cancelCall() {
			result = "cancel";
		}

		public void placeCallUnmodified() {
			result = "unmodified";
		}

		/**
		 * Only the target URI is kept; the account handle and confirm flag are not recorded.
		 */
		public void redirectCall(Uri uri, PhoneAccountHandle handle, boolean confirm) {
			result = uri.toString();
		}
	}

	@After
	public void tearDown() {
		WeQ4UProxyCallRedirect.maxDuration = 4500;
		WeQ4UProxyCallRedirect.lastCallMade = -1;
		Host.tearDown();
	}

	/** Places a call through the bound redirection service and returns what it decided. */
	private static String placeCall(String number) throws RemoteException {
		// A new service for every call, bound with the action telecom uses, so each call goes
		// through onBind and placeCall as on a device.
		WeQ4UCallRedirectionService service = Robolectric.buildService(WeQ4UCallRedirectionService.class).create().get();
		ICallRedirectionService binder = ICallRedirectionService.Stub.asInterface(
				service.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)));
		Outcome outcome = new Outcome();
		// The answer arrives on the adapter asynchronously, which is why the next line waits up to
		// eight seconds for a result.
		binder.placeCall(outcome, Uri.parse("tel:" + number), null, true);
		Host.waitUntil(() -> outcome.result != null, 8000);
		// The condition never holds, so this runs until its 100 ms limit before the result is
		// returned.
		Host.waitUntil(() -> false, 100);
		return outcome.result;
	}

	/**
	 * Starts Host's server, grants every permission and seeds the access number a redirected call
	 * is expected to use.
	 */
	private static void serverKnowsTheAccessNumber() throws Exception {
		Host.startServer();
		Host.grantAll();
		PreferenceHelper.setPreference(Host.app(), "dialNumber", "03069990100");
	}

	@Test
	public void validNumberIsRedirectedToTheAccessNumber() throws Exception {
		serverKnowsTheAccessNumber();
		assertEquals("tel:03069990100", placeCall("08001234567"));
		// A redirected call is checked with a quick-check Hello first, then reported with a
		// calling message that names the access number.
		assertTrue(Host.received("<Hello").contains("version=\"QUICKCHECK\""));
		assertTrue(Host.received("<calling").contains("dialnumber=\"03069990100\""));
		assertEquals("03069990100", PreferenceHelper.getPreference(Host.app(), "lastDialledAccessNumber"));
		// Redirecting also starts WeQ4UService and shows a toast naming the access number used.
		assertEquals(WeQ4UService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertEquals("Using 03069990100. Press 9* if put in a queue.", ShadowToast.getTextOfLatestToast());

		// A server asking for the old method (the app places the call itself) while the app may
		// not place calls: the call is redirected, not lost.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.CALL_PHONE);
		// A one-shot loopback server with a backlog of 1. It answers "valid" with method 1, then
		// reads whatever the client writes until the client closes.
		try (ServerSocket oldMethod = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = oldMethod.accept()) {
					// The reply ends in NUL, the framing GeneralLineReader is set to in
					// ProtocolRulesTest.
					s.getOutputStream().write("<response status=\"valid\" method=\"1\" />\0".getBytes());
					s.getInputStream().readAllBytes();
				} catch (Exception e) {
				}
			}).start();
			PreferenceHelper.setPreference(Host.app(), "port", "" + oldMethod.getLocalPort());
			assertEquals("tel:03069990100", placeCall("08001234567"));
		}
	}

	@Test
	public void numbersItDoesNotRedirectGoAheadOrAreBlocked() throws Exception {
		serverKnowsTheAccessNumber();
		// Numbers outside the database go ahead unmodified; the second of these leaves the
		// not-in-database toast.
		assertEquals("unmodified", placeCall("07700900123"));
		assertEquals("unmodified", placeCall("08450000000"));
		assertEquals("WeQ4U NOT active. Number not in database.", ShadowToast.getTextOfLatestToast());
		// With autoUse set to BusPrem, the number redirected in the other test now goes ahead
		// unmodified.
		PreferenceHelper.setPreference(Host.app(), "autoUse", "BusPrem");
		assertEquals("unmodified", placeCall("08001234567"));
		// Turning block on makes the number that was not in the database get cancelled instead of
		// placed, with its own toast.
		PreferenceHelper.setPreference(Host.app(), "block", "On");
		assertEquals("cancel", placeCall("08450000000"));
		assertEquals("Call blocked by WeQ4U Auto Use", ShadowToast.getTextOfLatestToast());

		RoleManager roles = Host.app().getSystemService(RoleManager.class);
		shadowOf(roles).removeHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
		assertEquals("unmodified", placeCall("08001234567"));
	}

	@Test
	public void aServerTooSlowToAnswerLeavesTheCallUnmodified() throws Exception {
		serverKnowsTheAccessNumber();
		// This server accepts the link and records every character but never answers. With
		// maxDuration cut to 1500 ms, the service places the call unmodified and sends a tooslow
		// message on the link.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			StringBuilder heard = new StringBuilder();
			Thread listener = new Thread(() -> {
				try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
					int c;
					while ((c = in.read()) != -1) {
						heard.append((char) c);
					}
				} catch (Exception e) {
				}
			});
			listener.start();
			PreferenceHelper.setPreference(Host.app(), "port", "" + silent.getLocalPort());
			WeQ4UProxyCallRedirect.maxDuration = 1500;
			assertEquals("unmodified", placeCall("08001234567"));
			// Joins for at most three seconds, giving the listener time to read what was sent
			// before the socket closed.
			listener.join(3000);
			assertTrue(heard.toString().contains("<tooslow />"));
		}
	}

	@Test
	public void endOfAWeQ4UCallBringsTheAppBackAndRingsWhenItStaysPaused() throws Exception {
		// Starts from a queued call with the screen paused, and records the access number as the
		// last one dialled.
		WeQ4UActivity activity = Host.queueingThenPaused();
		PreferenceHelper.setPreference(activity, "lastDialledAccessNumber", "03069990100");
		Intent idle = new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE");

		long idleBefore = WeQ4UEndCallReceiver.lastBecameIdle;
		// IDLE for a number other than the last dialled access number is still reported to the
		// server, but lastBecameIdle does not move.
		new WeQ4UEndCallReceiver().onReceive(Host.app(), new Intent(idle).putExtra("incoming_number", "08001234567"));
		assertEquals("IDLE", WeQ4UEndCallReceiver.getState(activity));
		assertEquals(idleBefore, WeQ4UEndCallReceiver.lastBecameIdle);
		assertTrue(Host.received("<callReceiver").contains("phone=\"08001234567\""));

		// IDLE for the last dialled access number moves lastBecameIdle forward.
		new WeQ4UEndCallReceiver().onReceive(Host.app(), new Intent(idle).putExtra("incoming_number", "03069990100"));
		assertTrue(Host.received("<callReceiver").contains("phone=\"03069990100\""));
		assertTrue(WeQ4UEndCallReceiver.lastBecameIdle > idleBefore);
		long restart = WeQ4UEndCallReceiver.lastRestart;
		// The short sleep makes a fresh timestamp differ from the old one. The second IDLE still
		// leaves lastRestart as it was, so it was not set again.
		Thread.sleep(5);
		new WeQ4UEndCallReceiver().onReceive(Host.app(), new Intent(idle).putExtra("incoming_number", "03069990100"));
		assertEquals(restart, WeQ4UEndCallReceiver.lastRestart);
		// The main activity is started, and because the screen stays paused a notification asks
		// the user to open the app.
		assertEquals(WeQ4UActivity.class.getName(), Host.started(Intent.ACTION_MAIN).getComponent().getClassName());
		assertTrue(Host.waitUntil(() -> "WeQ4U must be open on your phone to reconnect you."
				.equals(Host.notificationTitle()), 5000));
	}

	@Test
	public void bootSchedulesHereIAmAndServerPreferencesRescheduleIt() throws Exception {
		Context app = Host.app();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Boot schedules the check-in job as periodic, with Settings.defaultHereIAmJobInterval as
		// its interval.
		new WeQ4UBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		JobInfo job = jobs.getPendingJob(HereIAmService.JOBID);
		assertTrue(job.isPeriodic());
		assertEquals(Settings.defaultHereIAmJobInterval, job.getIntervalMillis());

		Host.launch();
		// A hereIAmJobInterval preference from the server reschedules the job with the new period
		// in milliseconds, and DISABLED removes it.
		Host.server.push("<preference key=\"hereIAmJobInterval\">7200000</preference>");
		assertTrue(Host.waitUntil(() -> jobs.getPendingJob(HereIAmService.JOBID) != null && jobs.getPendingJob(HereIAmService.JOBID).getIntervalMillis() == 7200000, 5000));
		Host.server.push("<preference key=\"hereIAmJobInterval\">DISABLED</preference>");
		assertTrue(Host.waitUntil(() -> jobs.getPendingJob(HereIAmService.JOBID) == null, 5000));
	}

	@Test
	public void hereIAmChecksInWhenTheServiceIsNotConnected() throws Exception {
		Host.startServer();
		HereIAmService service = Robolectric.buildService(HereIAmService.class).create().get();
		// The first start returns true, sends a Marco carrying the client identity, later finishes
		// the job and records a last-seen time within five seconds. A second start returns false.
		assertTrue(service.onStartJob(null));
		assertTrue(Host.received("<Marco").contains("clientID="));
		assertTrue(Host.waitUntil(() -> shadowOf(service).getIsJobFinished(), 5000));
		assertTrue(WeQ4UService.getLastSeen(service) > System.currentTimeMillis() - 5000);
		assertFalse(service.onStartJob(null));
	}
}
