/*
 * Runs the app once through Host for a manual look: after a fixed half-second it prints the status
 * label and info text, and only when the number property is set does it clear the phone field,
 * type the number, press Call and wait up to 8 s for the flow state to leave -6. Host.tearDown in
 * finally runs on every path, the early return included.
 */
package com.evdelix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the app launched as Android would, against the stand-in server.
 * With -Dnumber=... it types the number on the keypad, presses Call and prints what follows.
 * Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		try {
			WeQ4UActivity activity = Host.launch();
			Host.waitUntil(() -> false, 500);
			System.out.println("Server status: " + activity.serverStatusLabel.getText());
			System.out.println("Info: " + Host.info(activity).trim());
			String number = System.getProperty("number");
			if (number == null) {
				return;
			}
			Host.touchField(activity);
			activity.phoneEditor.setText("");
			Host.type(activity, number);
			System.out.println("Typed: " + activity.phoneEditor.getText());
			activity.findViewById(R.id.keypadCallButton).performClick();
			Host.waitUntil(() -> WeQ4UModel.getFlowState(activity) != -6, 8000);
			// A call intent is looked for only when the flow ended in state -2; any other state
			// prints none.
			Intent call = WeQ4UModel.getFlowState(activity) == -2 ? Host.started(Intent.ACTION_CALL) : null;
			System.out.println("Info: " + Host.info(activity).trim());
			System.out.println("Call placed: " + (call == null ? "none" : call.getDataString()));
			System.out.println("Stand-in received: " + Host.server.getReceived());
		} finally {
			Host.tearDown();
		}
	}
}
