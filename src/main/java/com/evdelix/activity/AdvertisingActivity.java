/*
 * Decides whether the banner or footer area is shown, while the ad-loading hooks are left as empty
 * methods. Visibility is settled first by the ads setting, then by activity state, then by the
 * connection and the current flow state.
 */
package com.evdelix.activity;

import android.view.View;

import com.evdelix.R;
import com.evdelix.Settings;
import com.evdelix.WeQ4UModel;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

public class AdvertisingActivity extends NoAdsActivity {

	public void initBannerAdView() {
	}

	public void handleStored() {
	}

	/**
	 * INIT gives INVISIBLE, which keeps the space reserved, while KEYPAD, a disconnected server or
	 * a hidden header gives GONE.
	 */
	public int getBannerOrFooterVisibility() {
		if (!Settings.defaultHasAds) {
			return View.GONE;
		}
		int asValue = getActivityState();
		switch (asValue) {
		case ActivityState.INIT:
			return View.INVISIBLE;
		case ActivityState.KEYPAD:
			return View.GONE;
		}
		// connection state 0 means disconnected
		if (WeQ4UModel.getConnectionState() == ConnectionState.SERVER_DISCONNECTED || !isShowHeaderAndFooter()) {
			return View.GONE;
		} else {
			return View.VISIBLE;
		}
	}

	/**
	 * True only for the flow state values listed; any other value hides the header and footer.
	 */
	public boolean isShowHeaderAndFooter() {
		int value = WeQ4UModel.getFlowState(this);
		switch (value) {
		case -22:
		case -21:
		case -20:
		case -12:
		case -10:
		case -5:
		case -3:
		case -1:
		case 0:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
			return true;
		}
		return false;
	}
	
	public void updateBanner() {
	}

	/**
	 * Removes the ad view from the banner container and sets the lastGoogleAdLoad preference to
	 * -1.
	 */
	public void override() {
		MLog.info("Override");
		bannerContainer.removeView(findViewById(R.id.ad));
		setPreference("lastGoogleAdLoad", "-1");
	}
}
