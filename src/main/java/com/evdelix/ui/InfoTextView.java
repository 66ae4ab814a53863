/*
 * A status label that shows an HTML message chosen from the model state. onModelChange hides it
 * outside the ACTIVE activity state. Otherwise it maps the connection state and flow-state code to
 * a preference key. showInfoFromPreference records that key, swaps in the video message when the
 * activity wants video, and reads the text. showInfo renders the text as HTML and slides it up
 * from below only when the shown text changed. Busy, no-answer, congestion and unknown codes fall
 * back to the initial message once the call has been idle for more than 5 seconds.
 */
package com.evdelix.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UEndCallReceiver;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

public class InfoTextView extends CustomTextView {

	WeQ4UActivity activity = null;

	public InfoTextView(Context context) {
		this( context, null );
	}

	public InfoTextView(Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public InfoTextView(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);

		MLog.info("Context is " + context);
		if (context instanceof WeQ4UActivity) {
			activity = (WeQ4UActivity) context;
		}

	}

	/**
	 * The requested key is stored under lastInfoKey even when the video message is shown instead.
	 * The context field comes from CustomTextView.
	 */
	public void showInfoFromPreference(String key) {
		PreferenceHelper.setPreference(context, "lastInfoKey", key );
		if (activity != null && activity.shouldShowVideo()) {
			showInfo( PreferenceHelper.getPreference(activity, "videoMessage") );
			return;
		}
		showInfo( PreferenceHelper.getPreference(context, key) );
	}


	public void showInfo( String info ) {
		MLog.info("Setting status label text to " + info );
		info = info + "\n";
		String oldText = this.getText().toString();
		this.setText( Html.fromHtml(info) );
		MLog.info( "Test Status Height: " + this.getHeight() );
		// Both sides are rendered text, so showing the same message again returns before any
		// animation starts.
		if (oldText.equals(getText().toString())) {
			return;
		}
		// Slides the view from 100 times its own height below its place back to it over 500 ms;
		// fillBefore applies the starting offset before the slide begins.
		TranslateAnimation slide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 100.0f,
				Animation.RELATIVE_TO_SELF, 0.0f );
		// We need to say how long view will take to animate and set animation listener.
		slide.setDuration(500);
		slide.setFillBefore(true);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Nothing to do...

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		this.startAnimation(slide);
	}

	public void onModelChange() {

		MLog.info("Status: " + WeQ4UModel.report(activity));

		int currentVisibility = this.getVisibility();
		int targetVisibility = View.VISIBLE;

		// Outside ACTIVE the label is gone and no message is chosen.
		if (WeQ4UModel.getActivityState(getContext()) != ActivityState.ACTIVE) {
			if (currentVisibility != View.GONE) {
				setVisibility(View.GONE);
			}
			return;
		}

		if (currentVisibility != targetVisibility) {
			setVisibility(targetVisibility);
		}

		int showCode = WeQ4UModel.getFlowState(activity);

		// Just always show disconnection messages (auto or manual).
		int connectionState = WeQ4UModel.getConnectionState();
		// When not connected, codes -5 and 3 get their own disconnection messages. Other codes get
		// disconnectedOther unless the state is SERVER_RECENT, in which case the normal message
		// below is used.
		if (connectionState != ConnectionState.SERVER_CONNECTED) {
			if (showCode == -5) {
				showInfoFromPreference("disconnectedEnded");
				return;
			} else if (showCode == 3) {
				showInfoFromPreference("disconnectedWhileWaiting");
				return;
			}
			if (connectionState != ConnectionState.SERVER_RECENT) {
				showInfoFromPreference("disconnectedOther");
				return;
			}
		}

		// Handling normal messages:
		switch (showCode) {
			case -21: showInfoFromPreference("notindbMessageNo08LoRate"); break;
			case -20: showInfoFromPreference("invalidMessageNo08LoRate"); break;
			case -10: showInfoFromPreference("agentHungUpMessage"); break;
			case -6: showInfoFromPreference("checkingMessage"); break;
			case -5: showInfoFromPreference("endedMessage"); break;
			case -4: showInfoFromPreference("myNumberMessage"); break;
			case -3:
			case -1:
			case 0: showInfoFromPreference("initMessage"); break;
			case -2: showInfoFromPreference("launchedMessage"); break;
			case 1: showInfoFromPreference("pendingMessage"); break;
			case 2: showInfoFromPreference("onOutboundMessage"); break;
			case 3: showInfoFromPreference("waitingOffHoldMessage"); break;
			case 4: showInfoFromPreference("agentAnswer"); break;
			case 5: showInfoFromPreference("callerBackMessage"); break;
			case 6: showInfoFromPreference("bridgedMessage"); break;
			// Busy, no answer and congestion show only if the call became idle within the last 5
			// seconds.
			case 7: showInfoFromPreference( endedOrInit( "busyMessage" ) ); break;
			case 8: showInfoFromPreference( endedOrInit( "noAnswerMessage" ) ); break;
			case 9: showInfoFromPreference( endedOrInit( "congestionMessage" ) ); break;
			default:
				showInfoFromPreference( endedOrInit( "endedMessage" ) );
				break;
		}

	}

	/**
	 * Example: if lastBecameIdle is 3000 ms before currentTimeMillis, the given reason is kept; at
	 * 6000 ms, initMessage is returned.
	 */
	private String endedOrInit( String possibleReason ) {
		if (System.currentTimeMillis()  - WeQ4UEndCallReceiver.lastBecameIdle > 5000L) {
			return "initMessage";
		}
		return possibleReason;
	}

}
