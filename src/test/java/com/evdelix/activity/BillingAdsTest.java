package com.evdelix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evdelix.Host;
import com.evdelix.R;
import com.evdelix.Settings;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UApplication;
import com.evdelix.preference.PreferenceHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The 03 unlock through billing, and ads and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {

	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the long literal keeps products
	 * such as 7 * DAY and sums with currentTimeMillis in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Resets the static state the tests touch (test purchases and the billing listener, the cached
	 * 03 SKU, the last purchase check, the shown Google id, the footer flag) so one test's
	 * leftovers do not change another's result.
	 */
	@After
	public void tearDown() {
		BillingClient.clearTestPurchases();
		GooglePlayActivity.sku03Annual = null;
		GooglePlayActivity.lastSafePurchaseCheck = -1;
		GoogleAdvertisingActivity.showingGoogleID = null;
		Settings.noFooter = true;
		Host.tearDown();
	}

	/**
	 * Reads the stored 03 unlock expiry; the tests expect "DEFAULT_VALUE" when none is stored.
	 */
	private static String expiry(WeQ4UActivity activity) {
		return PreferenceHelper.getPreference(activity, "03_unlock_expires");
	}

	@Test
	public void an03NumberNeedsTheUnlockWhichOnlyABoughtSubscriptionGives() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// The SKU details arrive through the billing stub's posted callback, so the 03 SKU must be
		// cached before dialling.
		assertTrue(Host.waitUntil(() -> GooglePlayActivity.sku03Annual != null, 5000));
		// Dialling an 03 number without the unlock is expected to offer Unlock 03. Pressing it
		// launches billing, which the stub always cancels, so no expiry is stored and no <request
		// reaches the server.
		Host.call(activity, "03069990123");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock 03", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(PreferenceHelper.getPreference(activity, "03_subscription_message").startsWith("To save and raise funds"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitUntil(() -> false, 300);
		assertEquals("DEFAULT_VALUE", expiry(activity));
		assertNull(Host.server.waitFor("<request", 300));

		// Adding a purchase notifies the registered listener, so the app reports it, acknowledges
		// it and stores an expiry about seven days ahead. With now = T, the expiry must lie within
		// T + 604,800,000 ± 60,000 ms. After that the same number goes out as a request.
		BillingClient.addTestPurchase(new Purchase(GooglePlayActivity.SKU_03_ANNUAL, "token1",
				System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
		assertNotNull(Host.received("<Purchase sku=\"03_annual_unlock\""));
		assertNotNull(Host.received("<PurchaseAcknowlege token=\"token1\""));
		assertNotNull(Host.received("<PurchaseAcknowleged token=\"token1\""));
		long expires = Long.parseLong(expiry(activity));
		assertTrue(Math.abs(expires - System.currentTimeMillis() - 7 * DAY) < 60000);

		Host.call(activity, "03069990123");
		assertNotNull(Host.received("<request number=\"03069990123\""));
	}

	@Test
	public void unlockExpiryRules() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// As asserted, an expiry ten days ahead or one day past still counts as enabled, while one
		// four days past does not.
		PreferenceHelper.setPreference(activity, "03_unlock_expires", "" + (System.currentTimeMillis() + 10 * DAY));
		assertTrue(activity.isEnabled03());
		PreferenceHelper.setPreference(activity, "03_unlock_expires", "" + (System.currentTimeMillis() - DAY));
		assertTrue(activity.isEnabled03());
		PreferenceHelper.setPreference(activity, "03_unlock_expires", "" + (System.currentTimeMillis() - 4 * DAY));
		assertFalse(activity.isEnabled03());

		// disable03 resets the four-day-old expiry to the default but leaves one only a day old
		// unchanged.
		activity.disable03();
		assertEquals("DEFAULT_VALUE", expiry(activity));
		String recent = "" + (System.currentTimeMillis() - DAY);
		PreferenceHelper.setPreference(activity, "03_unlock_expires", recent);
		activity.disable03();
		assertEquals(recent, expiry(activity));

		// Within three days of expiry the purchases are checked again, and a held one extends it.
		BillingClient.addTestPurchase(new Purchase(GooglePlayActivity.SKU_03_ANNUAL, "token2",
				System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
		// Waits for the acknowledgement, so the purchase handling is over before the expiry is
		// moved to one day ahead.
		Host.received("<PurchaseAcknowleged");
		PreferenceHelper.setPreference(activity, "03_unlock_expires", "" + (System.currentTimeMillis() + DAY));
		// Reset to -1, as tearDown also does, before isEnabled03 is asked, so the re-check
		// described above is expected to run; the expiry must then pass six days ahead within 5 s.
		GooglePlayActivity.lastSafePurchaseCheck = -1;
		assertTrue(activity.isEnabled03());
		assertTrue(Host.waitUntil(() -> Long.parseLong(expiry(activity)) > System.currentTimeMillis() + 6 * DAY, 5000));

		// After dialling 5556 there are no ads; after 5557 the NoAds preference reads Expired and
		// ads are back.
		Host.call(activity, "5556");
		assertFalse(activity.hasAds());
		Host.call(activity, "5557");
		assertEquals("Expired", PreferenceHelper.getPreference(activity, "NoAds"));
		assertTrue(activity.hasAds());
	}

	@Test
	public void bannerFollowsItsRulesAndReportsToTheServer() throws Exception {
		WeQ4UActivity activity = Host.launch();
		AdView banner = activity.getGoogleBannerAdView();
		assertSame(activity.findViewById(R.id.bannerContainer), banner.getParent());
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adSpacer).getVisibility());

		// After 5518 the banner becomes visible even though the ad stub always fails. The failure,
		// with its No ad available message, is reported to the server with status FAILED.
		Host.call(activity, "5518");
		assertTrue(Host.waitUntil(() -> banner.getVisibility() == View.VISIBLE, 5000));
		assertTrue(Host.received("<banner type=\"google\" status=\"FAILED\"").contains("No ad available"));
		// Another updateDisplay must not report the banner again: no further <banner message
		// arrives within 500 ms.
		activity.updateDisplay();
		assertNull(Host.server.waitFor("<banner", 500));
		assertEquals(View.GONE, activity.findViewById(R.id.adLayoutWeQ4U).getVisibility());

		// The adLayoutWeQ4U layout shows only once Settings.noFooter is false; tearDown sets it
		// back to true.
		Settings.noFooter = false;
		activity.updateDisplay();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adLayoutWeQ4U).getVisibility());

		// Touching the field hides the banner and its spacer, and the call to 5510 below keeps the
		// banner hidden.
		Host.touchField(activity);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.adSpacer).getVisibility());

		Host.call(activity, "5510");
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void googleRequestIsShownWhenReadyElseStoredAndReplayedOrTimedOut() throws Exception {
		WeQ4UActivity activity = Host.launch();
		// A pushed google element is shown while the activity is in front.
		Host.server.push("<google googleid=\"G1\" />");
		assertTrue(Host.waitUntil(() -> "G1".equals(GoogleAdvertisingActivity.showingGoogleID), 5000));

		// While the activity is behind auto use, the id is stored instead and reported as STORED;
		// it is shown once the activity returns.
		Host.pauseBehindAutoUse();
		Host.server.push("<google googleid=\"G2\" />");
		assertNotNull(Host.received("<google id=\"G2\" status=\"STORED\""));
		Host.returnFromAutoUse();
		assertTrue(Host.waitUntil(() -> "G2".equals(GoogleAdvertisingActivity.showingGoogleID), 5000));

		// A stored id whose pendingGoogle time is now − 21000 ms counts as timed out. The next
		// updateDisplay reports TIMEDOUT and leaves G2 showing.
		GoogleAdvertisingActivity.storeGoogle(activity, "G3");
		PreferenceHelper.setPreference(activity, "pendingGoogle", "" + (System.currentTimeMillis() - 21000));
		activity.updateDisplay();
		assertNotNull(Host.received("<google id=\"G3\" status=\"TIMEDOUT\""));
		assertEquals("G2", GoogleAdvertisingActivity.showingGoogleID);
	}

	@Test
	public void oneCachedTrackerPerName() {
		WeQ4UApplication app = (WeQ4UApplication) Host.app();
		assertSame(app.getTracker(WeQ4UApplication.TrackerName.APP_TRACKER),
				app.getTracker(WeQ4UApplication.TrackerName.APP_TRACKER));
		assertNotSame(app.getTracker(WeQ4UApplication.TrackerName.APP_TRACKER),
				app.getTracker(WeQ4UApplication.TrackerName.GLOBAL_TRACKER));
	}
}
