/*
 * Sets up and drives the app under Robolectric for the tests. startServer runs the local server
 * and points the preferences at it, grantAll and startService act for the user and the system, and
 * launch or open bring up WeQ4UActivity and wait until it is connected. The main looper is paused,
 * so pump and waitUntil advance it and hand queued service starts to the one WeQ4UService
 * instance. received and started poll in the same way. tearDown must run after every test to stop
 * everything and reset the statics.
 */
package com.evdelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.evdelix.activity.AlertActivity;
import com.evdelix.activity.AutoUse;
import com.evdelix.activity.Feedback;
import com.evdelix.activity.FeedbackLauncherActivity;
import com.evdelix.activity.PreferenceActivity;
import com.evdelix.preference.PreferenceChecker;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.preference.PreferenceSetter;
import com.evdelix.util.PermissionHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Plays Android's part for the tests and the start example: the stand-in server, the permissions
 * a user grants, and the services the app starts.
 */
public class Host {

	/**
	 * Shared by the helpers within one test. tearDown sets service and server back to null, and
	 * pump hands out service starts only while service is set.
	 */
	public static StandInServer server;
	public static ServiceController<WeQ4UService> service;
	public static ActivityController<WeQ4UActivity> activity;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the stand-in server and points the app at it after the first preference check.
	 */
	public static void startServer() throws Exception {
		// Plain sockets are used for the local server; tearDown turns SSL back on.
		Settings.useSSL = false;
		// The port actually used is read back with getPort below.
		server = new StandInServer(0);
		server.start();
		final Application app = app();
		// The check runs before the writes that follow, so host, port and own number end up as set
		// here.
		new PreferenceChecker(new PreferenceSetter() {
			public String getPreference(String key) {
				return PreferenceHelper.getPreference(app, key);
			}

			public void setPreference(String key, String value) {
				PreferenceHelper.setPreference(app, key, value);
			}
		}).checkPreferences(app);
		PreferenceHelper.setPreference(app, "host", "127.0.0.1");
		PreferenceHelper.setPreference(app, "hardCodedIP", "127.0.0.1");
		PreferenceHelper.setPreference(app, "port", "" + server.getPort());
		// With an own number set, the app skips first-run setup. The first-run test overwrites
		// this after calling startServer.
		PreferenceHelper.setPreference(app, "myNumber", "07700900123");
	}

	/**
	 * The phone permissions, the call-redirection role and the overlay, as a user grants them.
	 */
	public static void grantAll() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_CONTACTS);
		RoleManager roles = app().getSystemService(RoleManager.class);
		shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
		shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/**
	 * Creates WeQ4UService, makes it the one bindService reaches, and starts it.
	 */
	public static WeQ4UService startService() {
		service = Robolectric.buildService(WeQ4UService.class).create();
		// Registers this service's binder for its component, so the activity's bindService
		// connects to it.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WeQ4UService.class),
				service.get().onBind(new Intent(app(), WeQ4UService.class)));
		// Starts with flags 0 and start id 1; pump delivers later starts with id 2.
		service.startCommand(0, 1);
		return service.get();
	}

	/**
	 * Server, permissions and service, then the launcher activity, connected and on its main
	 * screen.
	 */
	public static WeQ4UActivity launch() throws Exception {
		startServer();
		return open();
	}

	/**
	 * Permissions, service and the launcher activity, for a server already started.
	 */
	public static WeQ4UActivity open() throws Exception {
		grantAll();
		startService();
		activity = Robolectric.buildActivity(WeQ4UActivity.class).setup();
		// Ready means connected, Hello sent and the main layout shown, waited for up to ten
		// seconds.
		waitUntil(() -> WeQ4UService.isConnected() && WeQ4UService.sentHello
				&& PreferenceActivity.currentLayoutID == R.layout.main, 10000);
		server.waitFor("<Hello", 5000);
		return activity.get();
	}

	/**
	 * The main screen paused while Auto Use opens over it, so it stays bound to the service.
	 */
	public static void pauseBehindAutoUse() {
		// Set first, so it is already true when onPause runs.
		AutoUse.launching = true;
		activity.pause();
		pump();
	}

	/**
	 * Back on the main screen from Auto Use.
	 */
	public static void returnFromAutoUse() {
		AutoUse.launching = false;
		activity.resume();
	}

	/**
	 * Launched, queueing (WAITINGOFFHOLD) at the server, then the screen paused.
	 */
	public static WeQ4UActivity queueingThenPaused() throws Exception {
		WeQ4UActivity activity = launch();
		server.push("<openrequest status=\"WAITINGOFFHOLD\" queuetime=\"5\" />");
		// 3 is WAITINGOFFHOLD in FlowState.
		waitUntil(() -> WeQ4UModel.getFlowState(activity) == 3, 5000);
		Host.activity.pause();
		pump();
		return activity;
	}

	/**
	 * The title of the service's last foreground notification, or null.
	 */
	public static String notificationTitle() {
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	/**
	 * The next activity the app started whose action is the one given (any, for null), waiting
	 * for it.
	 */
	public static Intent started(String action) {
		// A one-element array lets the lambda hand back the intent, because captured locals must
		// be effectively final.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent next;
			// Intents with another action are taken off the queue and are lost to later calls.
			// null comes back if none matches within eight seconds.
			while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
				if (action == null || action.equals(next.getAction())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		}, 8000);
		return found[0];
	}

	/**
	 * Presses the keypad's digit keys, as a user types.
	 */
	public static void type(WeQ4UActivity activity, String digits) {
		int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
				R.id.seven, R.id.eight, R.id.nine};
		for (char c : digits.toCharArray()) {
			// c - '0' maps a digit to its key: '7' gives keys[7], which is R.id.seven. Any other
			// character falls outside the array.
			activity.keypad.findViewById(keys[c - '0']).findViewById(R.id.keypadButton).performClick();
		}
	}

	/**
	 * Touches the number field, which brings up the keypad.
	 */
	public static void touchField(WeQ4UActivity activity) {
		activity.phoneEditor.getDestination().dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pump();
	}

	/**
	 * The number in the field, then Call.
	 */
	public static void call(WeQ4UActivity activity, String number) {
		activity.phoneEditor.setText(number);
		activity.callButton.performClick();
		pump();
	}

	public static String info(WeQ4UActivity activity) {
		return activity.infoLabel.getText().toString();
	}

	/**
	 * Runs the main looper until the condition holds; false if it does not within the time.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		// Each round runs the looper, tests the condition, then sleeps 20 ms of real time so the
		// socket threads can progress. After the deadline, one last pump and test decide the
		// result, and an interrupt gives false.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		pump();
		return condition.getAsBoolean();
	}

	/**
	 * Runs the main looper 50 ms on, and starts the service for each start the app asked for.
	 */
	public static void pump() {
		// idleFor moves the paused main looper's clock 50 ms on and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent started;
		while (service != null && (started = shadowOf(app()).getNextStartedService()) != null) {
			// Robolectric only queues started services. Each start aimed at WeQ4UService is
			// therefore delivered by hand to the one instance, and any other start is dropped.
			if (WeQ4UService.class.getName().equals(started.getComponent().getClassName())) {
				service.get().onStartCommand(started, 0, 2);
			}
		}
	}

	/**
	 * What a server message must arrive as: the main looper runs while the stand-in waits.
	 */
	public static String received(String prefix) {
		String[] found = new String[1];
		// Waiting 1 ms per try keeps the main looper running between tries, since the app's
		// replies may need it. The result is null after eight seconds.
		waitUntil(() -> (found[0] = server.waitFor(prefix, 1)) != null, 8000);
		return found[0];
	}

	/**
	 * Stops the server and the service and puts back the app's static state.
	 */
	public static void tearDown() {
		if (service != null) {
			WeQ4UService s = service.get();
			s.setRelaunchOnDisconnect(false);
			s.pingRunning = false;
			s.clean();
			service = null;
		}
		if (server != null) {
			server.stop();
			server = null;
		}
		// Sets the app's statics back to fixed starting values, so each test begins the same
		// whatever the previous one left.
		WeQ4UService.instance = null;
		WeQ4UService.sock = null;
		WeQ4UService.connecting = WeQ4UService.INIT;
		WeQ4UService.sentHello = false;
		WeQ4UService.pendingMessages = null;
		WeQ4UService.lastConnectionAttempt = -1;
		WeQ4UService.lastConnection = 0;
		WeQ4UService.fromBye = false;
		WeQ4UService.weSaidGoodbye = false;
		WeQ4UService.makingCall = false;
		WeQ4UService.callQueued = -1;
		WeQ4UModel.setFlowState(-1);
		WeQ4UModel.lastConnected = -1;
		PermissionHelper.hasPermissions = false;
		PermissionHelper.basicPermissionsAlertRequired = false;
		PermissionHelper.notificationPermissionsAlertRequired = false;
		PermissionHelper.redirectWarningShown = false;
		PreferenceActivity.currentLayoutID = -1;
		PreferenceActivity.paused = true;
		AlertActivity.showingAlert = false;
		Feedback.paused = true;
		Feedback.launching = false;
		AutoUse.paused = true;
		AutoUse.launching = false;
		FeedbackLauncherActivity.feedbackShown = -1;
		WeQ4UEndCallReceiver.lastBecameIdle = -1;
		Settings.useSSL = true;
		Settings.useHoneycomb = true;
	}
}
