/*
 * A button that is shown only when the activity says a video should be shown and YouTubeActivity
 * also reports the video alert is on. onModelChange routes to show or hide, and a context that is
 * not a WeQ4UActivity leaves activity null, so the button always stays hidden. The label comes
 * from the videoButtonText preference on the first show and is kept afterwards.
 */
package com.evdelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.evdelix.WeQ4UActivity;
import com.evdelix.activity.YouTubeActivity;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

public class VideoAlertButton extends Button {
	
    WeQ4UActivity activity=null;

    public VideoAlertButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MLog.info("Context is " + context);
        if (context instanceof WeQ4UActivity) activity = (WeQ4UActivity) context;
    }

    // to enable programmatic creation
    public VideoAlertButton(Context context) {
        this(context, null);
    }

    // this version is called when inflating from xml
    public VideoAlertButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    boolean firstShow = true;

	/**
	 * Calls setVisibility only on an actual change.
	 */
	private void hide() {
		if(getVisibility() != View.GONE)
				setVisibility(View.GONE);
	}

	private void show() {
		if(!YouTubeActivity.showingVideoAlertForDone()) {
			hide();
			return;
		}

		int currentVisibility = getVisibility();

		// The preference is read once. Later shows reuse the label even if the preference changes.
		if(firstShow) {
			setText(PreferenceHelper.getPreference(activity, "videoButtonText"));
			firstShow = false;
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
