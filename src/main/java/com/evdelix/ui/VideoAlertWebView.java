/*
 * A web view that embeds a video page under the same show and hide rules as the video button. The
 * first show sets up the view: it keeps links inside it, turns on JavaScript, builds an HTML page
 * whose iframe points at the videoURL preference, loads it, and sends the "shown" message to the
 * activity. Later shows only change visibility, so the page and URL are fixed after the first
 * load.
 */
package com.evdelix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdelix.WeQ4UActivity;
import com.evdelix.activity.YouTubeActivity;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

public class VideoAlertWebView extends WebView {

    WeQ4UActivity activity=null;

    public VideoAlertWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MLog.info("Context is " + context);
        if (context instanceof WeQ4UActivity) activity = (WeQ4UActivity) context;
    }

    // to enable programmatic creation
    public VideoAlertWebView(Context context) {
        this(context, null);
    }

    // this version is called when inflating from xml
    public VideoAlertWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    boolean firstShow = true;

	private void hide() {
		if(getVisibility() != View.GONE)
				setVisibility(View.GONE);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void show() {
		if(!YouTubeActivity.showingVideoAlertForDone()) {
			hide();
			return;
		}

		int currentVisibility = getVisibility();

		if(firstShow) {
			setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets this WebView load the URL itself rather than passing it
					// to another app.
					return false;
				}
			});
			getSettings().setJavaScriptEnabled(true);
			String vu = PreferenceHelper.getPreference(activity, "videoURL");
			// A bottom padding of 56.25% makes the div's height 9/16 of its width, and the iframe
			// fills that box absolutely.
			String html = "<html><body style=\"margin: 0px; padding: 0px\">" +
					"<div style=\"position: relative; padding-bottom: 56.25%\">" +
					"<iframe width=\"100%\" height=\"100%\" style=\"position: absolute; width; 100% height; 100%\"  src=\""+vu+"\" frameborder=\"0\" allowfullscreen></iframe>" +
					"</div></body></html>";
			loadData(html, "text/html", "utf-8");
			
			firstShow = false;
			
			// This sits inside the firstShow block, so "shown" is sent at most once per view.
			activity.sendCJMessage("shown");
		}
		
		if(currentVisibility == View.VISIBLE) return;
	
		setVisibility(View.VISIBLE);
	}
    public void onModelChange() {	
    
    	if(activity==null) {
    		hide();
    		return;
    	}
    	
    	if(activity.shouldShowVideo()) {
    		show();
    		return;
    	}
    	else hide();
    }
}
