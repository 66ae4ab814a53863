package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.evdelix.activity.PreferenceActivity;
import com.evdelix.ui.DirectButtonView;
import com.evdelix.ui.EditLayout;
import com.evdelix.ui.InfoTextView;
import com.evdelix.ui.ServerStatusTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

/**
 * The launcher asks for what it lacks, and with it reaches the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs after every test, failed ones included, so Host.tearDown is never skipped.
	 */
	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void withoutPermissionsShowsPermissionsLayoutAndAsks() {
		// No permission is granted before setup, so the test expects the permissions layout and a
		// request with myRequestBasicPhonePermissionCode that includes CALL_PHONE.
		WeQ4UActivity activity = Robolectric.buildActivity(WeQ4UActivity.class).setup().get();
		assertEquals(R.layout.permissions, PreferenceActivity.currentLayoutID);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(WeQ4UActivity.myRequestBasicPhonePermissionCode, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
	}

	/**
	 * Fails at once unless the newest alert dialog has this title, then presses its negative
	 * button and pumps Host so the click's follow-up runs before the next assertion. The "" +
	 * prefix turns the title CharSequence into a String, so a null title compares as "null".
	 */
	private static void tapOnlyButton(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, "" + shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.pump();
	}

	@Test
	public void permissionChainAsksForEachMissingPieceInTurn() throws Exception {
		Host.startServer();
		Host.startService();
		// No telephony callback is registered on the service's TelephonyManager yet; the last
		// assertion expects one once the whole chain is done.
		TelephonyManager phone = Host.service.get().getSystemService(TelephonyManager.class);
		assertNull(shadowOf(phone).getLastTelephonyCallback());
		ActivityController<WeQ4UActivity> controller = Robolectric.buildActivity(WeQ4UActivity.class).setup();
		WeQ4UActivity activity = controller.get();
		assertEquals(WeQ4UActivity.myRequestBasicPhonePermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
		controller.pause().resume();
		// The rationale flag is set before the tap, so pressing the "Allow WeQ4U" dialog is
		// expected to request the basic permissions again with the same code.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		tapOnlyButton("Allow WeQ4U");
		assertEquals(WeQ4UActivity.myRequestBasicPhonePermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);

		// Granting the four permissions and making the redirection role available moves the chain
		// on: after the next resume the dialog reads 1/2, and its button starts the role request
		// for a result.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
		controller.pause().resume();
		tapOnlyButton("Allow WeQ4U 1/2");
		ShadowActivity.IntentForResult role = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WeQ4UActivity.myRequestRedirectRoleCode, role.requestCode);

		// The role is marked held before its result is delivered, so the activity is expected to
		// go on to step 2/2, the overlay request.
		shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
		shadowOf(activity).receiveResult(role.intent, Activity.RESULT_OK, null);
		Host.pump();
		tapOnlyButton("Allow WeQ4U 2/2");
		ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WeQ4UActivity.myRequestSystemWindowCode, overlay.requestCode);

		// Overlays are allowed before that result comes back; after the last dialog the main
		// layout may take up to 10 s, and only then is a telephony callback expected.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
		tapOnlyButton("This one's important...");
		assertTrue(Host.waitUntil(() -> PreferenceActivity.currentLayoutID == R.layout.main, 10000));
		assertNotNull(shadowOf(phone).getLastTelephonyCallback());
	}

	@Test
	public void withPermissionsReachesMainScreenConnected() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// Host.launch is expected to reach the main layout within 5 s, with the editor and keypad
		// bound and a message starting <Create received by the server.
		assertTrue(Host.waitUntil(() -> PreferenceActivity.currentLayoutID == R.layout.main, 5000));
		assertNotNull(activity.phoneEditor);
		assertNotNull(activity.keypad);
		assertNotNull(Host.received("<Create"));
		// Polled for up to 5 s, since the label need not read Connected as soon as the layout
		// appears.
		assertTrue(Host.waitUntil(() -> activity.serverStatusLabel.getText().toString().contains("Connected"), 5000));

		// The screen's views also follow the model when made with a context that wraps the activity.
		ContextThemeWrapper themed = new ContextThemeWrapper(activity, activity.getTheme());
		InfoTextView info = new InfoTextView(themed);
		info.onModelChange();
		assertEquals(View.VISIBLE, info.getVisibility());
		EditLayout edit = new EditLayout(themed);
		edit.onModelChange();
		assertEquals(View.VISIBLE, edit.getVisibility());
		ServerStatusTextView status = new ServerStatusTextView(themed);
		status.onModelChange();
		assertTrue(status.getText().toString().contains("Connected"));
		DirectButtonView direct = new DirectButtonView(themed);
		direct.onModelChange();
		assertEquals(View.GONE, direct.getVisibility());
	}
}
