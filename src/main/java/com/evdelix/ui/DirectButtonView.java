/*
 * A button whose visibility follows the app model. onModelChange asks determineVisibility for a
 * target and applies it only when it differs from the current visibility. The button shows only
 * while the activity state is ACTIVE, the server is connected and the flow state is -21 or -20;
 * otherwise it is gone.
 */
package com.evdelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

public class DirectButtonView extends Button {

	WeQ4UActivity activity = null;

	public DirectButtonView(Context context) {
		this( context, null );
	}
	
	public DirectButtonView(Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public DirectButtonView(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);

		MLog.info("Context is " + context);
		if (context instanceof WeQ4UActivity) {
			activity = (WeQ4UActivity) context;
		}

	}
	
	/**
	 * Lets callers supply the activity when the construction context was not a WeQ4UActivity.
	 */
	public void setActivity( WeQ4UActivity activity ) {
		this.activity = activity;
	}

	public void onModelChange() {
		
		int currentVisibility = this.getVisibility();
		int targetVisibility = determineVisibility();
		
		if (currentVisibility != targetVisibility) {
			switch (targetVisibility) {
			case View.VISIBLE:
				this.setVisibility(View.VISIBLE);
				break;
			case View.INVISIBLE:
				this.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
				this.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 
	 * Decide whether this button is shown - default gone.
	 * 
	 */
	private int determineVisibility() {

		MLog.info("Status: " + WeQ4UModel.report(activity));

		if (WeQ4UModel.getActivityState(getContext()) != ActivityState.ACTIVE) {
			// Only visible in activity state 2.
			return View.GONE;
		}

		if ( WeQ4UModel.getConnectionState() != ConnectionState.SERVER_CONNECTED ) {
			return View.GONE;
		}
		int showCode = WeQ4UModel.getFlowState(activity);
		// These are the same codes for which InfoTextView shows its notindbMessageNo08LoRate and
		// invalidMessageNo08LoRate messages.
		if (showCode == -21 || showCode == -20) {
			return View.VISIBLE;
		}
		return View.GONE;
	}
	

}
