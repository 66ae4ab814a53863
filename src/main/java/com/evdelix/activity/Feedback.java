/*
 * Shows the feedback request stored under the feedbackRequest preference and lets the user answer
 * yes or no, with an optional reason. It then writes a feedbackResponse straight to the service
 * and closes. The static launching and paused flags let other code tell whether this screen is
 * about to open or is in front. FeedbackLauncherActivity sets launching and onResume clears it.
 */
package com.evdelix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdelix.R;
import com.evdelix.WeQ4UService;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

/**
 * Asks how the call in the server's feedback request went and sends the answer back.
 */
public class Feedback extends Activity implements View.OnClickListener {

	public static boolean launching = false;
	public static boolean paused = true;

	FeedbackRequest request;
	RadioGroup radioYesNo;
	View reasons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		try {
			// A missing or malformed stored request throws here, and the screen closes without
			// showing anything.
			request = new FeedbackRequest(PreferenceHelper.getPreference(this, "feedbackRequest"));
		} catch (Exception e) {
			MLog.error("Could not read feedback request", e);
			finish();
			return;
		}
		((TextView) findViewById(R.id.feedbackLabel)).setText("Did your call to " + request.destination + " go through OK?");
		((TextView) findViewById(R.id.feedbackInfo)).setText("Called from " + request.callerID + " via " + request.realDestination);
		radioYesNo = (RadioGroup) findViewById(R.id.radioYesNo);
		// The reasons group is the parent view of the first reason button. It stays hidden unless
		// No is checked.
		reasons = (View) findViewById(R.id.radioBadRoute).getParent();
		reasons.setVisibility(View.GONE);
		radioYesNo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				reasons.setVisibility(checkedId == R.id.radioNo ? View.VISIBLE : View.GONE);
			}
		});
		findViewById(R.id.feedbackButton).setOnClickListener(this);
	}

	/**
	 * Nothing is sent until yes or no is chosen.
	 */
	@Override
	public void onClick(View v) {
		int checked = radioYesNo.getCheckedRadioButtonId();
		// -1 is RadioGroup's value for no selection, so the click is ignored and the screen stays
		// open.
		if (checked == -1) {
			return;
		}
		String reason = "";
		if (checked == R.id.radioNo) {
			int[] reasonIds = {R.id.radioBadRoute, R.id.radioDiscontinued, R.id.radioProblem, R.id.radioOther};
			// If several reasons are checked, the last in this order wins; if none is checked,
			// reason stays empty.
			for (int id : reasonIds) {
				RadioButton button = (RadioButton) findViewById(id);
				if (button.isChecked()) {
					reason = button.getText().toString();
				}
			}
		}
		WeQ4UService.directWrite(CommsActivity.makeMessage("feedbackResponse", "requestid", request.requestID,
				"answer", checked == R.id.radioYes ? "yes" : "no", "reason", reason));
		finish();
	}

	@Override
	public void onResume() {
		launching = false;
		paused = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}
}
