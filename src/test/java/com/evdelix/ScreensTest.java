/*
 * Checks the secondary screens and the keypad helpers of the main screen. It covers the Auto Use
 * check boxes, their confirmation dialogs, the stored autoUse preference and the Setting messages
 * sent to the server. It also covers the offer to take the call redirection role, the Settings
 * screen's policy text, contact picking, clipboard paste and sharing. Each screen is built with
 * Robolectric from the intent the main screen started, after the main screen is paused as it would
 * be when covered. A small content provider answers contact lookups.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdelix.activity.AutoUse;
import com.evdelix.activity.SettingsActivity;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.ui.KeypadView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Auto Use screen, the Settings screen, and contacts, paste and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** A contacts provider with one contact whose number is 020 7946 0123, and one without. */
	public static class Contacts extends ContentProvider {
		/**
		 * Reports success so Robolectric can register the provider.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns a one-column cursor; only a URI ending in segment "1" gets a row, so any other
		 * id gives an empty cursor.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			if (uri.getLastPathSegment().equals("1")) {
				cursor.addRow(new Object[] {"020 7946 0123"});
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are never made here: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void autoUseBoxesAskStoreAndTellTheServer() throws Exception {
		WeQ4UActivity main = Host.launch();
		// Tapping the mast row tells the server the Auto Use screen is showing and starts that
		// screen.
		main.findViewById(R.id.mastRow).performClick();
		assertNotNull(Host.received("<autoUse status=\"SHOWING\""));
		Intent intent = Host.started(null);
		assertEquals(AutoUse.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused before Auto Use is built, as it would be when the new screen
		// covers it.
		Host.activity.pause();
		Host.pump();
		AutoUse screen = Robolectric.buildActivity(AutoUse.class, intent).setup().get();
		CheckBox premium = (CheckBox) screen.findViewById(R.id.box8487);
		// All three boxes start checked.
		assertTrue(premium.isChecked() && ((CheckBox) screen.findViewById(R.id.box123)).isChecked()
				&& ((CheckBox) screen.findViewById(R.id.box800)).isChecked());

		// The box stays checked until the dialog's positive button is pressed. Then autoUse
		// becomes BusFree, and the server is sent the new value with the starting value
		// BusPremFree alongside.
		premium.performClick();
		assertTrue(premium.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are You Sure?", "" + shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertFalse(premium.isChecked());
		assertEquals("BusFree", PreferenceHelper.getPreference(screen, "autoUse"));
		assertNotNull(Host.received("<Setting which=\"autoUse\" value=\"BusFree\" onStart=\"BusPremFree\""));

		// Pressing the negative button on the free box's dialog still removes Free, leaving
		// autoUse as Bus.
		screen.findViewById(R.id.box800).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.pump();
		assertEquals("Bus", PreferenceHelper.getPreference(screen, "autoUse"));

		// The block box is stored at once with no dialog, and a toast then describes the warning
		// the user will see.
		screen.findViewById(R.id.blockCheckBox).performClick();
		assertEquals("On", PreferenceHelper.getPreference(screen, "block"));
		Host.pump();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You'll see a warning like this"));
	}

	@Test
	public void autoUseOffersTheRedirectUpgradeAndTheMainScreenAsksForTheRole() throws Exception {
		WeQ4UActivity main = Host.launch();
		Host.pauseBehindAutoUse();
		RoleManager roles = main.getSystemService(RoleManager.class);
		// The redirection role is available but not held; in this state opening Auto Use offers
		// the upgrade.
		shadowOf(roles).removeHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
		shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
		AutoUse screen = Robolectric.buildActivity(AutoUse.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade Auto Use", "" + shadowOf(dialog).getTitle());
		// Accepting stores upgradeAutoUse as "true" and closes Auto Use. When the main screen
		// resumes, it asks for the role with myRequestRedirectRoleCode.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertTrue(screen.isFinishing());
		assertEquals("true", PreferenceHelper.getPreference(screen, "upgradeAutoUse"));

		Host.activity.resume();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WeQ4UActivity.myRequestRedirectRoleCode, request.requestCode);
	}

	@Test
	public void settingsShowsThePrivacyPolicyAndClosesOnItsMast() throws Exception {
		WeQ4UActivity main = Host.launch();
		main.findViewById(R.id.mastRow).performClick();
		Intent intent = Host.started(null);
		Host.activity.pause();
		Host.pump();
		AutoUse autoUse = Robolectric.buildActivity(AutoUse.class, intent).setup().get();
		// Settings is reached from the Auto Use menu.
		shadowOf(autoUse).clickMenuItem(R.id.action_settings);
		intent = Host.started(null);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		String policy = ((TextView) settings.findViewById(R.id.privacyPolicy)).getText().toString();
		assertTrue(policy.contains("we take your privacy very seriously"));
		// The stored policy is markup starting with a center tag, while the view holds the
		// readable text.
		assertTrue(PreferenceHelper.getPreference(settings, "privacyPolicy").startsWith("<center>"));
		// Tapping the mast label closes Settings.
		settings.findViewById(R.id.mastLabel).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void contactsPasteAndShare() throws Exception {
		WeQ4UActivity main = Host.launch();
		// Registers Contacts under the real contacts authority, so lookups on Data URIs reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Intent pick = new Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new android.content.pm.ActivityInfo();
		picker.activityInfo.packageName = "com.android.contacts";
		picker.activityInfo.name = "Picker";
		// Registers an activity that resolves the pick intent, so the contacts button has a picker
		// to start.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(pick, picker);
		main.keypad.findViewById(R.id.contactsButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(KeypadView.REQUEST_SELECT_CONTACT, request.requestCode);
		Uri contacts = ContactsContract.Data.CONTENT_URI;
		// Contact 1's number arrives with its spaces removed. Contact 2 has no number row, so a
		// toast says no number was selected.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(contacts, "1")));
		assertEquals("02079460123", main.phoneEditor.getText().toString());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(contacts, "2")));
		assertEquals("No number selected.", ShadowToast.getTextOfLatestToast());

		// Clears the editor before pasting, so the final text is only what the paste wrote.
		main.phoneEditor.setText("");
		main.keypad.findViewById(R.id.pasteButton).performClick();
		assertEquals("The clipboard is empty.", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("n", "call me"));
		main.keypad.findViewById(R.id.pasteButton).performClick();
		assertEquals("The clipboard contains no digits.", ShadowToast.getTextOfLatestToast());
		// The international form with a bracketed 0 becomes exactly the 11 characters asserted
		// below.
		clipboard.setPrimaryClip(ClipData.newPlainText("n", "+44 (0)845 123 4567"));
		main.keypad.findViewById(R.id.pasteButton).performClick();
		assertEquals("00845123456", main.phoneEditor.getText().toString());

		// Share goes through a chooser whose wrapped intent is ACTION_SEND, with text that
		// mentions the app.
		main.findViewById(R.id.shareButton).performClick();
		Intent chooser = Host.started(Intent.ACTION_CHOOSER);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("WeQ4U"));
	}
}
