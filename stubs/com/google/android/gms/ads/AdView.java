// Plain stand-in for com.google.android.gms.ads (Google Mobile Ads SDK), not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** An empty view; loadAd never fetches anything and reports that no ad is available. */
public class AdView extends View {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) { super(context); }

	public void setAdSize(AdSize s) { adSize = s; }
	public AdSize getAdSize() { return adSize; }
	public void setAdUnitId(String id) { adUnitId = id; }
	public String getAdUnitId() { return adUnitId; }
	public void setAdListener(AdListener l) { adListener = l; }

	public void loadAd(AdRequest request) {
		final AdListener l = adListener;
		if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(new LoadAdError(3, "No ad available")));
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Always 320 by 50 dp, whatever the specs or ad size; the real view sizes to its AdSize.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (320 * density), (int) (50 * density));
	}

	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
