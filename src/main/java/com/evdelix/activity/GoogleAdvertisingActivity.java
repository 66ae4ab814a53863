/*
 * Shows a Google banner and a WeQ4U text footer, and loads, pauses, resumes and destroys the
 * banner with the activity lifecycle. Google interstitial requests are held back until alerts are
 * ready. Setting the main layout finds the footer table and label and builds the banner AdView.
 * updateDisplay then replays any stored interstitial request and sets banner and footer
 * visibility, and a visible banner triggers loadBannerAd. A request that arrives too early is kept
 * as a timestamp and id in preferences, then shown later or reported as timed out after 20
 * seconds. Non-Google banners are passed to the superclass at each step.
 */
package com.evdelix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.evdelix.R;
import com.evdelix.Settings;
import com.evdelix.WeQ4UModel;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.AdHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

/**
 * Activity which controls the display of advertising (and interstitials) to the display.
 * Activities which want to show adverts should extend this class.
 */
public class GoogleAdvertisingActivity extends AdvertisingActivity {

	/**
	 * Checked by showGoogle; while false, interstitial ids are dropped without being recorded.
	 */
	static boolean doGoogleInterstitial = true;			// Can be switched off pro tem.

	/**
	 * Reset to false in onCreate and onDestroy; while true, stopServiceOnPause returns false so
	 * the service keeps running.
	 */
	static boolean showingGoogle;

	/**
	 * Static, so the id recorded by showGoogle is shared by every instance of this activity.
	 */
	static String showingGoogleID;

	public static String testDeviceID = "86DD6A408F56D4A8AE550F3B4186E43A";
	int MEDIATION_MIN_VERSION; 			// Minimum version that supports mediation. Fall back to ad network otherwise.

	/**
	 * Resource ids of the footer table and its label, looked up by getAdLayoutWeQ4U and
	 * getAdLabelWeQ4U.
	 */
	int adLayoutWeQ4U = R.id.adLayoutWeQ4U;
	int adLabelWeQ4U = R.id.adLabelWeQ4U;

	/** 
	 * Request a new google banner ad.
	 */ 
	@Override
	void loadBannerAd() {
		// Non-Google banners go to the superclass loader; a Google load proceeds only when Google
		// banners are enabled, the activity is ACTIVE and isTimeForNewBanner agrees.
		if(!isBannerGoogle()) {
			MLog.info("Banner is not google.");
			super.loadBannerAd();
			return;
		}
		if(!doGoogleBanner()) {
			MLog.info("Do not do google ads.");
			return;
		}
		if(getActivityState()!=ActivityState.ACTIVE) {	// 2: active
			MLog.info("App not active.");
			return;
		}
		if (!isTimeForNewBanner()) {
			MLog.info("Not time for new banner.");
			return;
		}


		try { 
			AdView adView = getGoogleBannerAdView(); 
			MLog.info("Adview is "+adView);
			if(adView==null) return;
			// With ads off, the view and label are hidden instead of loaded, unless removedAd is
			// already set.
			if(!hasAds()) {
				if(removedAd) return;
				MLog.info("Hiding ad");
				if(adView!=null) adView.setVisibility(View.GONE);
				if(adLabel!=null) adLabel.setVisibility(View.GONE);
				return;
			}
			if(adLabel!=null) adLabel.setVisibility(View.VISIBLE);

			MLog.info("Really loading ad.");
			AdRequest request = new AdRequest.Builder()
					.build(); 
			
			// The load is posted rather than run directly.
			Runnable runnable = new Runnable() {
				AdRequest adRequest;
				AdView adView;
				@Override
				public void run() {
					// The new Throwable puts the call stack of each load into the log.
					MLog.info("Loading banner ad "+adView+" "+adView.getAdSize()+" "+adView.getAdUnitId(),new Throwable());
					adView.loadAd(adRequest);
				}
				public Runnable init(AdView adView, AdRequest adRequest) {
					this.adView = adView;	
					this.adRequest = adRequest;
					return this;
				}
			}.init(adView,request);
			postRun(runnable);
			// The stored millisecond time is reset to DEFAULT_VALUE in onCreate and when the main
			// layout is set.
			setPreference("lastGoogleAdLoad", ""+System.currentTimeMillis());
		} catch(Exception t) {
			MLog.error("Exception loading google ad.",t);
		}
	} 
	
	/** Whether or not to display ads.*/
	@Override
	public boolean hasAds() {
		// A "Monthly" NoAds preference turns ads off whatever Settings.defaultHasAds says.
		if("Monthly".equals(getPreference("NoAds"))) return false;
		return Settings.defaultHasAds;
	}

	/**
	 * Returns the adLayout (used by the ads to place the adverts).
	 */
	@Override
	public TableLayout getAdLayoutWeQ4U() {
		// Returns null when Settings.defaultHasAds is false, so setContentView attaches no click
		// listener.
		if (Settings.defaultHasAds) return  (TableLayout)findViewById(adLayoutWeQ4U);
		return null;
	}
	/**
	 * Returns the adLabel which is displayed at the foot of the adds and reads "Advertising"
	 */
	@Override
	public TextView getAdLabelWeQ4U() {
		if (Settings.defaultHasAds) return  (TextView)findViewById(adLabelWeQ4U);
		return null;
	}


	@Override
	public void updateDisplay() {
		super.updateDisplay();
		MLog.info("Status "+WeQ4UModel.report(this));
		if (AlertActivity.isAlertReady(this)!=AlertActivity.ALERT_READY) {
			MLog.info("AdvertisingActivity not updating - not ready.");
		}
		// Stops before touching ad views when ads are off or the label has not been found by
		// setContentView.
		if (!hasAds()) return;
		if (adLabel==null) {
			MLog.info("Ad UI elements not created yet.");
			return;
		}

		// Stored interstitial requests are replayed before banner and footer are refreshed.
		handleStored();

		updateBannerAndFooter();

	}
	
	public void updateBannerAndFooter() {
		
		// Each of these reads getBannerOrFooterVisibility on its own.
		updateBanner();
		updateFooter();
		
	}


	@Override
	public void updateBanner() {
		MLog.info("Updating Banner");


		// A banner that should be visible becomes INVISIBLE, not GONE, when Google banners are
		// disabled, so its space is kept.
		int bannerVisibility = getBannerOrFooterVisibility();
		if(bannerVisibility==View.VISIBLE) {
			if (!doGoogleBanner()) {
				MLog.info("Google banners disabled.");
				bannerVisibility = View.INVISIBLE;
			}
		}
		// The spacer is hidden only when the banner is GONE, and shown for VISIBLE and INVISIBLE.
		View adSpacer = findViewById(R.id.adSpacer);
		if (adSpacer!= null) {
			if (bannerVisibility==View.GONE) adSpacer.setVisibility(View.GONE);
			else adSpacer.setVisibility(View.VISIBLE);
		}
		// The spacer was already handled above, so it is also set for non-Google banners.
		if(!isBannerGoogle()) {
			super.updateBanner();
			return;
		}
		
		AdView adview = getGoogleBannerAdView();
		if (adview==null) {
			MLog.info("No google ad view.");
			return;
		} 
		// Only VISIBLE requests a new ad, and loadBannerAd still applies its own state and timing
		// checks.
		switch (bannerVisibility) {
		case View.VISIBLE:
			getGoogleBannerAdView().setVisibility(View.VISIBLE);
			loadBannerAd();
			break;
		case View.INVISIBLE:
			getGoogleBannerAdView().setVisibility(View.INVISIBLE);
			break;
		case View.GONE:
			getGoogleBannerAdView().setVisibility(View.GONE);
			break;
		}


	}
	

	/** Switch to the overridden display and reload the banner. */
	@Override
	public void override() {
		MLog.info("Override");
		super.override();
		overridden = true;
		// Clearing the saved container gets past the same-container check in initBannerAdView, so
		// a new AdView is built in the overridden layout before loading.
		bannerContainer = null;	// Recreate it.
		initBannerAdView();
		loadBannerAd();
	}

	/**
	 * Update the footer
	 */
	public void updateFooter() {
		MLog.info( "Update footer");
		int footerVisibility = getBannerOrFooterVisibility();
		// Unlike the banner, a disabled footer becomes GONE and gives up its space.
		if(footerVisibility==View.VISIBLE) {
			if (!doWeQ4UFooter()) {
				MLog.info("WeQ4U Footer Disabled.");
				footerVisibility = View.GONE;
			}
		}
		switch (footerVisibility) {
		case View.VISIBLE:
			// Footer text is rotated only while the footer is shown.
			refreshWeQ4UBanner();
			adLayout.setVisibility(View.VISIBLE);
			break;
		case View.INVISIBLE:
			adLayout.setVisibility(View.INVISIBLE);
			break;
		case View.GONE:
			adLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Look at the banner and update the text.
	 */
	private void refreshWeQ4UBanner() {
		String adTextVersion = getPreference("adTextVersion");

		// adTextVersion cycles through "", "1" to "4", then back to ""; DEFAULT_VALUE counts as
		// "". The value picks the key "adText"+version, so "" reads "adText" and "3" reads
		// "adText3".
		int version = 0;
		if("DEFAULT_VALUE".equals(adTextVersion))
			adTextVersion = "";
		else if(!"".equals(adTextVersion)) 
			version = Integer.parseInt(adTextVersion);
		if (adLabel!=null) {
			String adText = getPreference("adText"+adTextVersion);
			adLabel.setText(adText);
		}

		String lastAdChange = getPreference("lastAdChange");
		long lastChange = -1;
		if(!"DEFAULT_VALUE".equals(lastAdChange))
			lastChange = Long.parseLong(lastAdChange);
		// The version advances at most once per 30 seconds. For example, a stored "4" with its
		// last change 40 s ago gives 5, which is over 4, so the next key is "adText" again. With
		// no stored change time, lastChange is -1, so the first call advances.
		if(System.currentTimeMillis() - lastChange>30000L) {
			version++;
			if(version>4) {
				setPreference("adTextVersion","");
			} else {
				setPreference("adTextVersion",""+version);
			}
			setPreference("lastAdChange",""+System.currentTimeMillis());
		}
	}

	/** Find the adView and install an adView in it. */
	@Override
	public void initBannerAdView() {
		if(!isBannerGoogle()) {
			super.initBannerAdView();
			return;
		} 
		// Returning when this container equals the saved one keeps a second AdView from being
		// added to it.
		final LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.bannerContainer);
		if(bannerContainer==null) return;
		if(bannerContainer==this.bannerContainer) return;
		this.bannerContainer = bannerContainer;
		
		final AdView bannerAdView = new AdView(this);
		bannerAdView.setAdSize(AdSize.BANNER);
		// The bannerType preference "mediated" selects the mediated ad unit id resource; any other
		// value selects the plain one.
		if("mediated".equals(getPreference("bannerType"))) {
			bannerAdView.setAdUnitId(getResources().getString(R.string.mediated_banner_ad_unit_id));
		} else {
			bannerAdView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
		}
		// getGoogleBannerAdView finds this view later by the R.id.ad id.
		bannerAdView.setId(R.id.ad);
		bannerAdView.setPadding(0, 0, 0, 0);

		// Each ad event is sent through write as a banner response built by AdHelper with a status
		// word; only a failure carries detail, the error's string form.
		bannerAdView.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				write(AdHelper.buildGoogleBannerResponse("CLOSED",null));
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				write(AdHelper.buildGoogleBannerResponse("FAILED",error.toString()));
			}

			@Override
			public void onAdOpened() {
				write(AdHelper.buildGoogleBannerResponse("OPENED",null));
			}

			@Override
			public void onAdLoaded() {
				write(AdHelper.buildGoogleBannerResponse("LOADED",null));
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);


		bannerContainer.addView(bannerAdView, lp);
	}

	@Override
	public void setContentView(int layoutID) {
		
		MLog.info( "Setting contentView to " + layoutID);
		super.setContentView(layoutID);

		// Ad setup runs only for the main layout; any other layout is just set.
		if (layoutID != R.layout.main) return;

		MLog.info("AdvertisingActivity grabbing display.");

		// Clears the stored banner load time for the newly set layout.
		setPreference("lastGoogleAdLoad", "DEFAULT_VALUE");


		adLayout = getAdLayoutWeQ4U();

		if (adLayout != null) {
			adLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					goToUrl("http://www.adpartner.example/business");
				}

				private void goToUrl(String url) {
					Uri uriUrl = Uri.parse(url);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
				}
			});
		}

		// Create the UI elements for the advertising.
		adLabel = getAdLabelWeQ4U();

		// The banner view is built after the footer table and label have been found.
		initBannerAdView();

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is static, so it is reset here in case an earlier instance left it set.
		showingGoogle = false;
		MLog.info("onCreate() called");
		setPreference("lastGoogleAdLoad", "DEFAULT_VALUE");

	}

	/** Release the google banner. */
	@Override
	public void onDestroy() {
		MLog.info("onDestroy() called");
		showingGoogle = false;

		// Errors while destroying are logged so that super.onDestroy still runs.
		if (!removedAd && isBannerGoogle()) {
			try {
				final AdView adView = getGoogleBannerAdView();
				if(adView!=null) adView.destroy();
			} catch (Throwable t) {
				MLog.error("Error destroying adView", t);
			}
		}
		super.onDestroy();
	}



	/** Pause the google banner. */
	@Override
	public void onPause() {
		// Without permissions the banner is not paused here, and onResume likewise skips resuming
		// it.
		if(!PermissionHelper.hasPermissions) {
			super.onPause();
			return;
		}
		if (!removedAd && isBannerGoogle()) {

			AdView adView = getGoogleBannerAdView();
			if (adView!=null) adView.pause();
		}

		super.onPause();
	}


	/** Record the id of the google interstitial to show and clear any pending one. */
	public void showGoogle(String googleID) {
		MLog.info("Showing Google");
		if(!hasAds()) return;
		if(!doGoogleInterstitial) return;

		showingGoogleID = googleID;

		// Clearing the pending preferences after recording the id keeps handleStoredGoogle from
		// replaying this request.
		storeGoogle(this, null);	// Clear any pending request.
	}

	/** Resume the google banner. */
	@Override
	public void onResume() {
		if(!PermissionHelper.hasPermissions) {
			super.onResume();
			return;
		}
		MLog.info("AdvertisingActivity onResume");
		super.onResume();
		MLog.info("AdvertisingActivity continuing onResume");
		if(!isBannerGoogle()) return;

		if (!removedAd && isBannerGoogle()) {
			AdView adView = getGoogleBannerAdView();
			if (adView!=null) adView.resume();
		}
	}

	/**
	 * Show an advertisement, or store it for later if alerts are not ready.
	 */
	@Override
	public void newGoogle(String adID) {
		MLog.info("Request for google received.");
		// Until alerts are ready the id is stored with the current time, and handleStored replays
		// it later.
		if (AlertActivity.isAlertReady(this)!=AlertActivity.ALERT_READY) {
			storeGoogle(this, adID);
		} else {
			showGoogle(adID);
		}
	}

	@Override
	public void handleStored() {
		super.handleStored();
		handleStoredGoogle();
	}
	
	private void handleStoredGoogle() {
		int result = AlertActivity.isAlertReady(this);
		if (result!=AlertActivity.ALERT_READY) {
			MLog.info("Not ready "+result);
			return;
		}
		String adIDTimeString = getPreference("pendingGoogle");
		if ("DEFAULT_VALUE".equals(adIDTimeString)) {
			MLog.info("No stored google.");
			return;
		}
		// Any value other than DEFAULT_VALUE is the millisecond time written by storeGoogle.
		long adIDTime = Long.parseLong(adIDTimeString);
		String adID = getPreference("pendingGoogleID");
		try {
			// For example, a request stored 25,000 ms ago is over 20,000 ms, so it is reported as
			// TIMEDOUT and dropped. A fresh one is cleared before showGoogle so it is not shown
			// twice.
			if(System.currentTimeMillis() - adIDTime>20000L) {
				MLog.info("Google issued too long ago");
				write(AdHelper.buildGoogleResponse(adID, "TIMEDOUT",null));
				storeGoogle(this, null);
				return;
			}
			storeGoogle(this, null);
			showGoogle(adID);
		} catch(Exception t) {
			// The failure is reported with the exception class and message, escaped as XML.
			MLog.info("Exception restoring google "+adID,t);
			String detail = t.getClass().getName()+" "+t.getMessage();
			write(AdHelper.buildGoogleResponse(adID, "error restoring "+escapeXML(detail),null));
		}
	}

	/** If we're showing advertising we don't stop the service.*/
	@Override
	public boolean stopServiceOnPause() {
		if (showingGoogle) {
			MLog.info("Not stopping service on pause - showing google.");
			return false;
		}
		return super.stopServiceOnPause();
	}

	/** Whether or not to display the WeQ4U footer. */
	@Override
	public boolean doWeQ4UFooter() {
		// The footer needs Settings.noFooter false and the preference exactly "true";
		// DEFAULT_VALUE or any other value gives false.
		if(Settings.noFooter) return false;
		if("true".equals(getPreference("doWeQ4UFooter"))) return true;
		return false;
	}

	/**
	 * Static and given a Context, so it works without an activity instance. A null id sets both
	 * keys to DEFAULT_VALUE, which handleStoredGoogle reads as nothing pending.
	 */
	public static void storeGoogle(Context ctx, String adID) {
		if(adID==null) {
			MLog.info("Clearing google ");
			PreferenceHelper.setPreference(ctx, "pendingGoogle", "DEFAULT_VALUE");
			PreferenceHelper.setPreference(ctx, "pendingGoogleID", "DEFAULT_VALUE");
		} else {
			MLog.info("Storing google "+adID);
			PreferenceHelper.setPreference(ctx, "pendingGoogle", ""+System.currentTimeMillis());
			PreferenceHelper.setPreference(ctx, "pendingGoogleID", adID);
		}
	}

	@Override
	public AdView getGoogleBannerAdView() {
		// Returns null when ads are off by default, so callers skip banner work; otherwise it
		// returns the view with id R.id.ad.
		if(Settings.defaultHasAds) {
			AdView ret = (AdView)findViewById(R.id.ad);
			MLog.info("AdView is "+ret);
			return ret;
		}
		return null;
	}

}
