/*
 * Base activity that stores every setting as a string in the private "weq4usettings"
 * SharedPreferences file, returning "DEFAULT_VALUE" for absent keys, which subclasses compare
 * against to detect unset values. setContentView records the screen size into those preferences
 * whenever a layout is set. onCreate applies keyboard settings and runs the preference check when
 * permissions are already held, and activity state is read and written through WeQ4UModel.
 */
package com.evdelix.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.evdelix.WeQ4UModel;
import com.evdelix.preference.PreferenceChecker;
import com.evdelix.preference.PreferenceSetter;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

public class PreferenceActivity extends Activity implements PreferenceSetter {

	public static boolean paused = true;

	/**
	 * Created with the activity, so it is bound to the looper of the thread constructing it;
	 * GooglePlayActivity posts its delayed purchase checks here.
	 */
	public Handler mHandler = new Handler();

	class CreationException extends RuntimeException {

		public CreationException(String msg) {
			super(msg);
		}
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getPreference(String key) {
		SharedPreferences settings = getSharedPreferences("weq4usettings", MODE_PRIVATE);
		return settings.getString(key, "DEFAULT_VALUE");
	}

	@Override
	public void setPreference(String key, String val) {
		MLog.info("Seting pref " + key + " to " + val);
		SharedPreferences settings = getSharedPreferences("weq4usettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		// commit writes to storage synchronously on the calling thread; its success flag is
		// ignored.
		editor.commit();
	}

	@Override
	public void setContentView(int id) {
		super.setContentView(id);
		// Height and width of the default display in pixels, stored as decimal strings on every
		// layout change.
		final Display display = getWindowManager().getDefaultDisplay();
		final int H = display.getHeight();
		final int W = display.getWidth();
		setPreference("screenHeight", H + "");
		setPreference("screenWidth", W + "");
		MLog.info("Height is " + H + " Width is " + W);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
			MLog.error("OnCreate Error", ex);
			// Rethrown after logging, so a failed creation still propagates.
			throw ex;
		}
		MLog.info("onCreate() called ");

		// Keep the soft keyboard hidden on older Android versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		// When permissions are not yet held, the preference check is not run from here.
		if (PermissionHelper.hasPermissions) {
			onGotPermissions();
		}
	}

	public void onGotPermissions() {
		(new PreferenceChecker(this)).checkPreferences(this);
	}

	public void setActivityState(int state) {
		// The old name is captured before the write, and the new Throwable puts the caller's stack
		// trace into the log entry.
		final String oldState = ActivityState.getCodeName(getActivityState());
		WeQ4UModel.setActivityState(this, state);
		MLog.info("Setting activityStatus to " + ActivityState.getCodeName(
				getActivityState()) + " (was " + oldState + ")",
				new Throwable());
	}

	public int getActivityState() {
		return WeQ4UModel.getActivityState(this);
	}

	public static int currentLayoutID = -1;	
}
