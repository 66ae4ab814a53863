/*
 * A LinearLayout that inflates component_edit_layout into itself and shows or hides itself on each
 * onModelChange call. It is gone while the activity wants video or the server is disconnected.
 * Otherwise it shows in the keypad state, depends on the flow state in the active state, and is
 * gone in other states. Its setVisibility override passes each change on to the activity's
 * auto-use check box, so the two move together when both exist.
 */
package com.evdelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evdelix.R;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.activity.FlowState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

public class EditLayout extends LinearLayout {

	WeQ4UActivity activity = null;

	public EditLayout(Context context) {
		this( context, null );
	}
	
	public EditLayout(Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public EditLayout(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);

		MLog.info("Context is " + context);
		if (context instanceof WeQ4UActivity) {
			activity = (WeQ4UActivity) context;
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_edit_layout, this, true);

	}
	
	public void setActivity( WeQ4UActivity activity ) {
		this.activity = activity;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility( visibility );
		// Turn on check box too
		if (activity != null) {
			if (activity.autoUseCheckBox != null) {
				activity.autoUseCheckBox.setVisibility(visibility);
			}
		}
	}
	
	public void onModelChange() {
	
		// Checked before connection and state, so video hides the layout in every state.
		if (activity != null && activity.shouldShowVideo()) {
			setVisibility(View.GONE);
			return;
		}
		
		int currentVisibility = this.getVisibility();

		MLog.info("Status: " + WeQ4UModel.report(activity));
		
		// Not showing if disconnected.
		if ( WeQ4UModel.getConnectionState() == ConnectionState.SERVER_DISCONNECTED ) {
			MLog.info("Hiding - disconnected.");
			this.setVisibility(View.GONE);
			return;
		}
		
		switch (WeQ4UModel.getActivityState(getContext())) {
		case ActivityState.KEYPAD:
			if (currentVisibility != View.VISIBLE) {
				MLog.info("Showing - keypad.");
				this.setVisibility(View.VISIBLE);
			}
			return;
		case ActivityState.ACTIVE:
			// The name only feeds the log messages; a lookup failure logs "error" and does not
			// stop the update.
			String flowStateName = "";
			try {
				flowStateName = FlowState.getCodeName(WeQ4UModel.getFlowState(activity));
			} catch (Exception e) {
				MLog.error("Can't get flow state name.", e);
				flowStateName = "error";
			}
			int showCode = WeQ4UModel.getFlowState(activity);
			boolean show;
			switch( showCode ) {
			case -6:
			case -2:
			case 1:
				// Hidden while the flow state was set recently.
				if ( System.currentTimeMillis() - WeQ4UModel.lastFlowStateChange > 10000L ) {
					MLog.info("Flow state is " + flowStateName + " but for a long time - showing.");
					show = true;
				} else {
					MLog.info("Flow state is " + flowStateName + " set recently - hiding");
					show = false;
				}
				break;
			// Flow states 2 to 6 always hide the layout.
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				MLog.info("Hiding - active call.");
				show = false;
				break;
			default:
				MLog.info("Showing - default.");
				show = true;
				break;
			}
			// setVisibility is only called on a real change, which also spares the check box
			// needless updates.
			if (show) {
				MLog.info("Showing.");
				if (currentVisibility != View.VISIBLE) {
					setVisibility(View.VISIBLE);
				}
			} else {
				MLog.info("Hiding.");
				if (currentVisibility != View.GONE) {
					this.setVisibility(View.GONE);
				}
			}
			return;
		default:
			if (currentVisibility != View.GONE) {
				MLog.info("Hiding - default.");
				this.setVisibility(View.GONE);
			}
			return;
		}
	}
	

}
