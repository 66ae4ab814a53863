/*
 * Holds banner-ad settings and hooks for subclasses; here the ad hooks do nothing and hasAds
 * reports false. Decisions read string preferences: doGoogleBanner needs exactly "true",
 * isBannerGoogle is true unless bannerType is "facebook" (overridden forces true), and
 * isTimeForNewBanner allows a new load once five minutes have passed.
 */
package com.evdelix.activity;

import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.evdelix.util.MLog;

public class NoAdsActivity extends WaitingActivity {

	LinearLayout bannerContainer;

	boolean overridden = false;
	/**
	 * Static, so shared by all activities; GooglePlayActivity resets it when the monthly
	 * subscription expires.
	 */
	public static boolean removedAd = false;

	public TextView adLabel = null;
	public TableLayout adLayout = null;

	public boolean doGoogleBanner() {
		final String bannerSystem = getPreference("doGoogleBanner");
		if ("true".equals(bannerSystem)) {
			return true;
		}
		return false;
	}

	public boolean isBannerGoogle() {
		if (overridden) {
			return true;
		}
		final String bannerType = getPreference("bannerType");
		MLog.info("Banner type is " + bannerType);
		return !"facebook".equals(bannerType);
	}

	public void newGoogle(final String code) {
	}

	public void newOgury(final String code) {
	}

	public void newFacebook(final String code) {
	}

	public void postRun(Runnable rn) {
		// Falls back to running on the UI thread when there is no handler or postDelayed returns
		// false.
		if (handler == null || !handler.postDelayed(rn, 200l)) {
			runOnUiThread(rn);
		}
	}

	void loadBannerAd() {
	}

	public boolean doWeQ4UFooter() {
		return false;
	}

	public AdView getGoogleBannerAdView() {
		return null;
	}

	public TextView getAdLabelWeQ4U() {
		return null;
	}

	public TableLayout getAdLayoutWeQ4U() {
		return null;
	}

	boolean isTimeForNewBanner() {
		final String lastAdString = getPreference("lastGoogleAdLoad");
		if (!"DEFAULT_VALUE".equals(lastAdString)) {
			final long lastAd = Long.parseLong(lastAdString);
			// Five minutes is 1000 * 60 * 5 = 300,000 ms; an unset preference always counts as
			// due.
			if (System.currentTimeMillis() - lastAd < 1000l * 60l * 5l) {
				MLog.info("Loaded recently.");
				return false;
			}
		}
		return true;
	}

	public boolean hasAds() {
		return false;
	}
}
