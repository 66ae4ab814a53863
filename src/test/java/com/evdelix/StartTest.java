package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evdelix.activity.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Job 1: the launcher asks for what it lacks, and with it reaches the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void withoutPermissionsShowsPermissionsLayoutAndAsks() {
		WeQ4UActivity activity = Robolectric.buildActivity(WeQ4UActivity.class).setup().get();
		assertEquals(R.layout.permissions, PreferenceActivity.currentLayoutID);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(WeQ4UActivity.myRequestBasicPhonePermissionCode, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
	}

	@Test
	public void withPermissionsReachesMainScreenConnected() throws Exception {
		WeQ4UActivity activity = Host.launch();
		assertTrue(Host.waitUntil(() -> PreferenceActivity.currentLayoutID == R.layout.main, 5000));
		assertNotNull(activity.phoneEditor);
		assertNotNull(activity.keypad);
		assertNotNull(Host.received("<Create"));
		assertTrue(Host.waitUntil(() -> activity.serverStatusLabel.getText().toString().contains("Connected"), 5000));
	}
}
