/*
 * Shows server-driven alert dialogs and reports each step back over the connection with write. An
 * alert arrives as XML held in the storedAlert preference; on each updateDisplay,
 * handleStoredAlert checks isAlertReady, drops alerts older than 20 seconds, parses the XML and
 * passes the root element to handleAlert. handleAlert clears the stored copy and URL-decodes the
 * attributes. It then either opens YouTubeActivity for a videoalert or calls doAlert, which builds
 * the dialog with generateAlert and shows it. The static showingAlert flag stays true while a
 * dialog is up, which stops stopServiceOnPause from stopping the service.
 */
package com.evdelix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.evdelix.R;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.WeQ4UService;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

import java.io.StringReader;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AlertActivity extends GooglePlayActivity implements DoesAlerts {

	/**
	 * Static, so every instance shares it; doAlert sets it just before show, and each button,
	 * onCreate and onDestroy clear it.
	 */
	public static boolean showingAlert = false;

	/**
	 * Return codes of isAlertReady; only ALERT_READY lets a stored alert be shown.
	 */
	public static final int ALERT_READY = 0;
	public static final int ALERT_PAUSED = 1;
	public static final int ALERT_DISCONNECTED = 2;
	public static final int ALERT_NOTACTIVE = 3;
	public static final int ALERT_KEYPAD = 4;

	/**
	 * Action of the most recently built dialog, read by the button listeners when they are
	 * clicked.
	 */
	static String alertAction = null;
	public static String contentURL = null;
	public static String contentTitle = null;
	public static String imageURL = null;
	public static String contentDescription = null;

	@Override
	public void updateDisplay() {
		super.updateDisplay();
		handleStoredAlert();
	}

	public void handleAlert(Element alert) {
		// Clearing the stored copy first means a stored alert is handled only once, even if
		// showing it later fails.
		setPreference("storedAlert", "DEFAULT_VALUE");
		if (alert.getNodeName().equals("videoalert")) {
			handleVideoAlert(alert);
			return;
		}
		String title = alert.getAttribute("title");
		// Each attribute is URL-decoded, so "Hello+World%21" becomes "Hello World!"; a missing
		// attribute comes back from DOM getAttribute as an empty string.
		title = (title != null ? URLDecoder.decode(title) : title);
		String message = alert.getAttribute("message");
		message = (message != null ? URLDecoder.decode(message) : message);
		String okText = alert.getAttribute("actionName");
		okText = (okText != null ? URLDecoder.decode(okText) : okText);
		String cancelText = alert.getAttribute("cancelName");
		cancelText = (cancelText != null ? URLDecoder.decode(cancelText) : cancelText);
		String action = alert.getAttribute("action");
		action = (action != null ? URLDecoder.decode(action) : action);
		contentURL = alert.getAttribute("contentURL");
		contentURL = (contentURL != null ? URLDecoder.decode(contentURL) : contentURL);
		contentTitle = alert.getAttribute("contentTitle");
		contentTitle = (contentTitle != null ? URLDecoder.decode(contentTitle) : contentTitle);
		imageURL = alert.getAttribute("imageURL");
		imageURL = (imageURL != null ? URLDecoder.decode(imageURL) : imageURL);
		contentDescription = alert.getAttribute("contentDescription");
		contentDescription = (contentDescription != null ? URLDecoder.decode(contentDescription) : contentDescription);
		MLog.info(title + " " + message + " " + okText + " " + cancelText + " " + action);
		doAlert(title, message, okText, cancelText, action);
	}

	public void handleVideoAlert(Element alert) {
		String message = alert.getAttribute("message");
		// The video fields reach YouTubeActivity through its static fields, so they must be set
		// before the activity starts.
		YouTubeActivity.message = (message != null ? URLDecoder.decode(message) : message);
		String ok = alert.getAttribute("actionName");
		YouTubeActivity.buttonText = (ok != null ? URLDecoder.decode(ok) : ok);
		String buttonURL = alert.getAttribute("buttonURL");
		YouTubeActivity.buttonURL = (buttonURL != null ? URLDecoder.decode(buttonURL) : buttonURL);
		String videoURL = alert.getAttribute("videoURL");
		YouTubeActivity.videoURL = (videoURL != null ? URLDecoder.decode(videoURL) : videoURL);
		Intent gv = new Intent(this, YouTubeActivity.class);
		startActivityForResult(gv, WeQ4UActivity.myYouTubeActivityCode);
	}

	public void alertClick(DialogInterface dialog, String action) {
	}

	public AlertDialog generateAlert(String title, Spanned message, String positive, String negative, String action) {
		// Empty strings count as absent. With positive "" and negative "Close", buttons is
		// {"Close"} and only the dismiss button is built. With positive "OK", both buttons are
		// set, even when negative is null.
		if ("".equals(positive)) {
			positive = null;
		}
		if ("".equals(negative)) {
			negative = null;
		}
		if ("".equals(action)) {
			action = null;
		}
		MLog.info("Showing alert " + title + ":" + message + ":" + positive + ":" + negative + ":" + action);

		String[] buttons;
		if (positive != null && !"".equals(positive)) {
			buttons = new String[] { positive, negative };
		} else {
			buttons = new String[] { negative };
		}
		if (PermissionHelper.hasPermissions) {
			write("<alertResponse response=\"showing\" />");
		}
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		// Kept in a static field because the click listeners read it later, not when the dialog is
		// built.
		alertAction = action;
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(false);
		if (buttons.length == 2) {
			// OK sends the ok response and passes the alert's action to alertClick. Cancel passes
			// null, and the single dismiss button passes alertAction.
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					write(CommsActivity.makeMessage("alertAction", "response", "ok"));
					String myAction = alertAction;
					showingAlert = false;
					alertClick(dialog, myAction);
				}
			}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					write(CommsActivity.makeMessage("alertAction", "response", "cancel"));
					showingAlert = false;
					alertClick(dialog, null);
				}
			});
		} else {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					write(CommsActivity.makeMessage("alertAction", "response", "dismiss"));
					showingAlert = false;
					alertClick(dialog, alertAction);
				}
			});
		}
		// A failed create returns null, which doAlert checks before showing.
		try {
			return builder.create();
		} catch (Exception e) {
			MLog.error("Error showing dialog", e);
			return null;
		}
	}

	@Override
	public void doAlert(String title, Spanned message, String positive, String negative, String action) {
		MLog.info("Action is " + action + " " + paused);
		// A paused activity gets an error response and no dialog; when the call comes from
		// handleStoredAlert, the stored copy is already cleared, so the alert is lost.
		if (paused) {
			if (PermissionHelper.hasPermissions) {
				write(CommsActivity.makeMessage("alertResponse", "response", "error still paused"));
			}
			return;
		}
		try {
			AlertDialog dialog = generateAlert(title, message, positive, negative, action);
			if (dialog == null) { // cannot make it
				MLog.error("Could not make alert dialog.");
				return;
			}
			if (PermissionHelper.hasPermissions) {
				write(makeMessage("alert", "status", "SHOWING"));
			}
			// Set before show so that stopServiceOnPause sees it at once.
			showingAlert = true;
			dialog.show();
		} catch (Exception e) {
			MLog.error("Error showing dialog", e);
		}
	}

	// easier to call
	@Override
	public void doAlert(String title, String message, String positive, String negative, String action) {
		// Newlines become <br> because Html.fromHtml collapses plain line breaks; message must
		// not be null.
		doAlert(title, Html.fromHtml(message.replaceAll("\n", "<br>")), positive, negative, action);
	}

	/**
	 * Runs on every updateDisplay. A stored alert received over 20,000 ms (20 seconds) ago is
	 * discarded with a "timedout" response. One with no receipt time is still shown. A bad time or
	 * bad XML ends in the catch, which reports the error and discards the alert.
	 */
	private void handleStoredAlert() {
		int ready = isAlertReady(this);
		if (ready != ALERT_READY) {
			MLog.info("Not ready.");
			return;
		}
		String stored = getPreference("storedAlert");
		// DEFAULT_VALUE marks that no alert is stored; it is written back after an alert is
		// handled, expires or fails.
		if ("DEFAULT_VALUE".equals(stored)) {
			MLog.info("No stored alert.");
		} else {
			try {
				String receivedValue = getPreference("storedAlertReceived");
				if ("DEFAULT_VALUE".equals(receivedValue)) {
					MLog.error("No idea when alert was received! " + stored);
				} else {
					// Example: received at 1,000,000 and now 1,025,000 gives 25,000, which is over
					// 20,000, so the alert expires; at 1,015,000 it would be shown.
					Long receivedTime = Long.parseLong(receivedValue);
					long difference = System.currentTimeMillis() - receivedTime;
					if (difference > 20000) // 20 seconds
					{
						MLog.info("Alert expired");
						write(CommsActivity.makeMessage("alertResponse", "response", "timedout"));
						setPreference("storedAlert", "DEFAULT_VALUE");
						return;
					}
				}
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references in the stored XML are not expanded during parsing.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(new StringReader(stored)));
				// The root element is what is handled, so the stored text must be a single alert
				// or videoalert element.
				Element alert = doc.getDocumentElement();
				handleAlert(alert);
			} catch (Exception e) {
				// The exception's class and message are escaped because they are placed inside an
				// XML response.
				write(CommsActivity.makeMessage("alertResponse", "response",
						"error restoring " + escapeXML(e.getClass().getName() + " " + e.getMessage())));
				setPreference("storedAlert", "DEFAULT_VALUE");
			}
		}
	}

	/**
	 * The checks run in order and the first failure is returned: connection, then pause, keypad,
	 * active state, and finally the main layout. The last two both return ALERT_NOTACTIVE.
	 */
	public static int isAlertReady(Context context) {
		if (!WeQ4UService.isConnected()) {
			MLog.info("Not connected.");
			return ALERT_DISCONNECTED;
		}
		if (paused) {
			MLog.info("Paused.");
			return ALERT_PAUSED;
		}
		if (WeQ4UModel.getActivityState(context) == ActivityState.KEYPAD) {
			MLog.info("Keypad showing.");
			return ALERT_KEYPAD;
		}
		if (WeQ4UModel.getActivityState(context) != ActivityState.ACTIVE) {
			MLog.info("Not active.");
			return ALERT_NOTACTIVE;
		}
		if (currentLayoutID != R.layout.main) {
			MLog.info("Wrong layout");
			return ALERT_NOTACTIVE;
		}
		return ALERT_READY;
	}

	@Override
	public boolean stopServiceOnPause() {
		// Keeps the service running while a dialog is waiting for a click.
		if (showingAlert) {
			MLog.info("Not stopping service on pause - showing alert.");
			return false;
		}
		return super.stopServiceOnPause();
	}

	@Override
	public void onDestroy() {
		// The flag is static, so it is reset here and in onCreate; otherwise a dialog lost with
		// its activity would leave stopServiceOnPause returning false.
		showingAlert = false;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.info("onCreate() called");
		showingAlert = false;
	}
}
