/*
 * Drives the main screen of a call-queueing app. It binds the main layout's views, turns the
 * number typed into the phone editor into a request written to the server link, and reacts to
 * server messages by changing the flow state held in WeQ4UModel and redrawing the display.
 * Messages from the service arrive on IncomingHandler, which passes parsed XML elements to
 * handleRead; most branches there end in updateDisplay. Startup runs onCreate, then permission
 * checks, and only when every permission is present does onGotPermissions install the handler,
 * send "Create" and set the main layout, which grab() binds. Permission, role and contact screens
 * report back through onActivityResult and alertClick, which loop into continuePermissions until
 * PermissionHelper reports all granted, and many preferences use the literal "DEFAULT_VALUE" to
 * mean unset.
 */
package com.evdelix;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.evdelix.activity.ActivityState;
import com.evdelix.activity.AutoUse;
import com.evdelix.activity.CommsActivity;
import com.evdelix.activity.Feedback;
import com.evdelix.activity.FeedbackLauncherActivity;
import com.evdelix.activity.FlowState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.comms.HereIAmService;
import com.evdelix.preference.PreferenceChecker;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.ui.DirectButtonView;
import com.evdelix.ui.EditLayout;
import com.evdelix.ui.InfoTextView;
import com.evdelix.ui.KeypadView;
import com.evdelix.ui.PhoneEditorView;
import com.evdelix.ui.QueueTimerView;
import com.evdelix.ui.ServerStatusTextView;
import com.evdelix.ui.Toaster;
import com.evdelix.ui.VideoAlertButton;
import com.evdelix.ui.VideoAlertWebView;
import com.evdelix.util.AdHelper;
import com.evdelix.util.ContactHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * The main activity, and the click listener for every main-screen button wired up in grab();
 * lifecycle, permission and dialog callbacks all feed the same shared flow state and then redraw.
 */
public class WeQ4UActivity extends FeedbackLauncherActivity implements View.OnClickListener {

	/**
	 * Static, so it is shared by every instance: onGotPermissions sets it to false and onDestroy
	 * sets it back to true.
	 */
	static boolean destroyed = true;

	Button button1;
	Button cancelButton;
	public Button callButton;
	TextView debugLabel;
	InfoTextView infoLabel;
	ImageButton weq4uButton;
	DirectButtonView directButton;

	TextView upgradeLabel;
	TextView xtraLabel;

	public CheckBox autoUseCheckBox;

	QueueTimerView timeLabel;
	public LinearLayout mainLayout;

	public PhoneEditorView phoneEditor;
	public KeypadView keypad;
	ImageButton shareButton;
	View statusLayout;
	EditLayout editLayout;
	ServerStatusTextView serverStatusLabel;
	VideoAlertWebView mainWebView;
	VideoAlertButton mainVideoAlertButton;

	/**
	 * Time in milliseconds when makeCall last queued a dial; onResume keeps a pending flow state
	 * of -6 or -2 for 5000 ms after it.
	 */
	long lastLaunch = 0;

	/**
	 * Set to the current time at each onCreate; public and static so other code can read it
	 * without an instance.
	 */
	public static long lastCreate = -1;
	/**
	 * Refreshed in onGotPermissions and in each full onResume.
	 */
	static long lastOpen = -1;

	int lastContentView = -1;

	/**
	 * Set when a special number injects a fake message; alertClick clears it on "cancelCall" and
	 * moves the flow to 15.
	 */
	boolean fromFake = false;
	/**
	 * Set to 1 when the call button starts a request.
	 */
	public int fromCall = -1;
	int nextID = 1000;

	/**
	 * Returned by the getters below whenever the stored preference is the literal "DEFAULT_VALUE".
	 */
	public static String defaultHost = "www.app-host.example";
	public static String packageName = "com.evdelix";
	public static int defaultPort = 4576;
	public static String defaultDialNumber = "01314960123";
	public static String defaultMyNumber = "DEFAULT_VALUE";

	/**
	 * Any stored value other than the exact string "DEFAULT_VALUE" is returned unchanged,
	 * including an empty string.
	 */
	public static String getHost(Context context){
		String value = PreferenceHelper.getPreference(context, "host");
		if("DEFAULT_VALUE".equals(value)){
			return defaultHost;
		} else {
			return value;
		}
	}

	/**
	 * The stored string goes through Integer.parseInt, so "8080" gives 8080, while text that is
	 * not a decimal int throws NumberFormatException to the caller.
	 */
	public static int getPort(Context context){
		String value = PreferenceHelper.getPreference(context, "port");
		if("DEFAULT_VALUE".equals(value)){
			return defaultPort;
		} else {
			return Integer.parseInt(value);
		}
	}

	/**
	 * Same lookup rule as getHost, falling back to defaultDialNumber.
	 */
	public static String getDialNumber(Context context){
		String value = PreferenceHelper.getPreference(context, "dialNumber");
		if("DEFAULT_VALUE".equals(value)){
			return defaultDialNumber;
		} else {
			return value;
		}
	}

	/**
	 * Falls back to defaultMyNumber, which is itself "DEFAULT_VALUE", so callers cannot tell a
	 * missing number from the fallback.
	 */
	public static String getMyNumber(Context context){
		String value = PreferenceHelper.getPreference(context, "myNumber");
		if("DEFAULT_VALUE".equals(value)){
			return defaultMyNumber;
		} else {
			return value;
		}
	}

	/**
	 * Typed as Object and cast back in grab(); it is created once and reused each time the main
	 * layout is bound again.
	 */
	public Object transition;

	/**
	 * Request codes for startActivityForResult and permission requests; onActivityResult matches
	 * each one to its own block, so the values must stay distinct.
	 */
	public static final int myRequestRedirectRoleCode = 13;
	public static final int myRequestBasicPhonePermissionCode = 14;
	public static final int myRequestSystemWindowCode = 15;
	public static final int myYouTubeActivityCode = 16;
	public static final int myRequestNotificationPermissionCode = 17;

	@Override
	public boolean stopServiceOnPause() {
		if(Feedback.paused){
			if(AutoUse.paused){
				if(! (Feedback.launching || AutoUse.launching)) {
				    return super.stopServiceOnPause();
				} else {
				    MLog.info("Subactivity launching.");
				    return false;
				}
			} else {
				MLog.info("Subactivity not paused.");
				return false;
			}
		} else {
			MLog.info("Subactivity not paused.");
			return false;
	    }
	}

	/**
	 * Closes the permission loop: when every permission is present it goes on to onGotPermissions,
	 * otherwise it asks for whatever is still missing, and the result callbacks return here.
	 */
	private void continuePermissions(){
		MLog.info("Continuing permisions " + new Throwable());
		if(PermissionHelper.checkPermissions(this)){
			MLog.info("We have all the permissions we need.");
			onGotPermissions();
		} else{
			PermissionHelper.requestWhatWeNeed(this, false);
		}
	}

	/**
	 * Holds the last JobInfo built by testHereIAm.
	 */
	Object hereIAmTask = null;

	/**
	 * Schedules job id 7 for HereIAmService with a minimum delay of 20 * 1000 = 20000 ms on any
	 * network, whether or not the device is charging; any failure is logged, not thrown.
	 */
	public void testHereIAm(){
		// Set before scheduling, so the job sees debug mode whenever it runs.
		HereIAmService.debug = true;
		MLog.info("Scheduling HereIAm");

		try{
			ComponentName  jobService = new ComponentName(this, HereIAmService.class);
			JobInfo jobInfo = new JobInfo.Builder(7, jobService)
					.setMinimumLatency(20 * 1000)
					.setRequiresCharging(false)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.build();
			hereIAmTask = jobInfo;

			JobScheduler jobScheduler =
					(JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(jobInfo);
		} catch (Exception e){
			MLog.error("Could not schedule HereIAm", e);
		}

	}

	/**
	 * Hands a literal videoalert element straight to the service's processing as if it had come
	 * from the server; WeQ4UService.instance must already exist.
	 */
	public static void testVideoAlert(){
		String msg = "<videoalert message=\"%3Cb%3ECongratulations%3C%2Fb%3E%3Cbr%3E%21+So+far+you%27ve+saved+a+total+of+%C2%A324.12+on+your+mobile+phone+bill+by+using+our+unique+service+-+Go+You%21%0A%0AWe%27re+relying+on+YOU+to+help+spread+the+word+about+WeQ4U%2C+so+if+you+have+a+moment%2C+then+PLEASE+help+your+friends+and+family+save+money+too%2C+by+posting+on+Facebook+about+WeQ4U%21%0A%0ATelling+your+friends+and+family+about+your+savings+with+WeQ4U+also+helps+them+live+a+stress-free+life%2C+so+you+can+think+of+your+post+as+your+good+deed+for+the+day...%0A%0ASomething+else+to+make+you+smile%3A+Today+when+meeting+new+people+remember+they+are+made+of+the+same+energy+as+you+and+the+same+DNA+%2899.9%25%29.+Make+friends+by+seeing+yourself+in+their+eyes+%3A%29\" actionName=\"Share\" buttonURL=\"http%3A%2F%2Fwww.app-host.example\" videoURL=\"https%3A%2F%2Fwww.youtube.com%2Fembed%2FLDXVuntoNn8\" />";
		WeQ4UService.instance.process(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These checks are separate ifs, not else-ifs, so one result can only reach the block for
		// its own request code. The contact picker's result acts only on
		// RESULT_OK with non-null data.
		super.onActivityResult(requestCode, resultCode, data);
		// Result of picking a contact
		if(requestCode == KeypadView.REQUEST_SELECT_CONTACT && resultCode == RESULT_OK && data != null){
			// The picked contact's first number goes into the editor; with no number the method
			// returns early after a toast, and any failure to read the contact becomes a toast as
			// well.
			MLog.info("Returned intent is " + data);
			Uri contactUri = data.getData();
			MLog.info("Contacts returned " + contactUri);
			try{
				String number = ContactHelper.getFirstNumberFromURI(this, contactUri);
				MLog.info("Result is " + number);
				if(number == null){
					toast("No number selected.");
					return;
				}
				phoneEditor.inject("Could not update", number);
			} catch(Exception e){
				toast("WeQ4U could not access that contact.");
			}
		}
		// Any result other than RESULT_OK is reported to the server as a "cancel" response for the
		// alert action.
		if(requestCode == myYouTubeActivityCode){
			if(resultCode != RESULT_OK){
				write(CommsActivity.makeMessage("alertAction", "response", "cancel"));
				MLog.info("The user did not click the button." + resultCode);
			} else {
				MLog.info("The user clicked the button.");
			}
		}
		if(requestCode == myRequestRedirectRoleCode){
			// On success the activity is unpaused, the welcome screen shows if the overlay
			// permission is already held, and the permission loop continues.
			if(resultCode == RESULT_OK){
				MLog.info("The user has enabled redirect role " + getPreference("upgradeAutoUse") + " "
						+ PermissionHelper.isRedirectService(this));
				paused = false;
				if(PermissionHelper.hasSystemAlertWindow(this)){
					// The upgrade flag must be read before the next line resets it, or showWelcome
					// would always get false.
					boolean upgrade = "true".equals(getPreference("upgradeAutoUse"));
					setPreference("upgradeAutoUse", "DEFAULT_VALUE");
					PermissionHelper.showWelcome(this, upgrade);
				}
				continuePermissions();
			} else if(resultCode == RESULT_CANCELED){
				// The first cancel shows a warning; once that warning has been shown, a red toast
				// is posted and autoUse is cleared to "", which setAutoUseCheckBox treats as
				// unchecked.
				MLog.info("THe user has cancelled redirect");
				setPreference("upgradeAutoUse", "DEFAULT_VALUE");
				if(!PermissionHelper.redirectWarningShown){
					PermissionHelper.showRedirectWarning(this);
				} else {
					Toaster toaster = new Toaster();
					toaster.context = this;
					toaster.message = "Auto Use disabled! Watch out for high call charges.";
					toaster.bg = Toaster.RED;
					toaster.pos = Toaster.DEFAULT;
					// Posted with a 10 ms delay so the toast runs from the handler's queue, not
					// inside this callback.
					mHandler.postDelayed(toaster, 10);
					PreferenceHelper.setPreference(this, "autoUse", "");
					continuePermissions();
				}
			} else {
				setPreference("upgradeAutoUse", "DEFAULT_VALUE");
				MLog.info("Redirect result " + resultCode);
			}
		}
		if(requestCode == myRequestBasicPhonePermissionCode){
			// OK continues the loop, cancel explains why the permission is needed, and other codes
			// are only logged.
			if(resultCode == RESULT_OK){
				MLog.info("The user has enabled basic phone permissions "
						+ PermissionHelper.hasBasicPhonePermission(this));
				continuePermissions();
			} else if(resultCode == RESULT_CANCELED){
				MLog.info("THe user has cancelled basic phone permissions.");
				PermissionHelper.showBasicAlert(this);
			} else {
				MLog.info("Redirect result " + resultCode);
			}
		}
		if(requestCode == myRequestNotificationPermissionCode){
			// Follows the same three-way split as the basic phone permission block above.
			if(resultCode == RESULT_OK){
				MLog.info("The user has enabled notifications " + PermissionHelper.hasNotificationPermission(this));
				continuePermissions();
			} else if(resultCode == RESULT_CANCELED){
				MLog.info("THe user has cancelled notifications.");
				PermissionHelper.showNotificationAlert(this);
			} else {
				MLog.info("Redirect result " + resultCode);
			}
		}
		if(requestCode == myRequestSystemWindowCode){
			// Acts whatever the result code is, because it checks whether the overlay permission
			// is actually held rather than trusting the code.
			paused = false;
			if(PermissionHelper.hasSystemAlertWindow(this)){
				boolean upgrade = "true".equals(getPreference("upgradeAutoUse"));
				setPreference("upgradeAutoUse", "DEFAULT_VALUE");
				PermissionHelper.showWelcome(this, upgrade);
			}
			continuePermissions();
		}
	}

	public void onServerConnect() {
		MLog.info("Server connected.");
		updateDisplay();
	}

	/**
	 * Flow -6 means a request is waiting for its answer; since no answer can arrive over a dropped
	 * link, the flow goes back to -1.
	 */
	public void onServerDisconnect() {
		MLog.info("Server disconnected.");
		if(WeQ4UModel.getFlowState(this) == -6){
			WeQ4UModel.setFlowState(-1);
		}
		updateDisplay();
	}

	/**
	 * Numbers starting "03", "443" or "+443" (for example "03001234567") need an unlock; when that
	 * is not enabled and an annual product id exists, an alert offers it and no request is sent.
	 */
	private void handleRequest(String number){
		if( number != null && (
				number.startsWith("03")
				|| number.startsWith("443")
				|| number.startsWith("+443")
		)
				) {
			boolean enabled = isEnabled03();
			MLog.info("GooglePlayActivity enabled "+enabled+" Sku "+sku03Annual);
			if(!enabled
					&& sku03Annual != null
					){
				String message = getPreference("03_subscription_message");
				// When the message preference is unset, a built-in text is used and saved, so
				// later calls read it from the preference.
				if("DEFAULT_VALUE".equals(message)){
					message = "To save and raise funds for our patent infringement case against Queue-it, 03 numbers now need an unlock to be called with the WeQ4U App<br><br>An annual subscription to unlock 03 costs just £9.99<br><br>Please support WeQ4U by buying a subscription.<br><br>You can find out more ways to support our fight for justice against Queue-it at https://app-host.example/crowdjustice";
					setPreference("03_subscription_message", message);
				}
				// Its action "03 Subscribe" is handled in alertClick by launching the purchase.
				doAlert("", message, "Unlock 03", "Cancel", "03 Subscribe");
				return;
			}
		}
		infoLabel.showInfoFromPreference("checkingMessage");
		// Flow -6 marks the request as sent; the server's response element moves it on in
		// handleRead.
		WeQ4UModel.setFlowState(-6);
		String request = makeMessage("request", "number", number);
		// The last number is saved so grab() can put it back in the editor next time.
		PreferenceHelper.setLastNumber(this, number);
		if(!WeQ4UService.isConnected()){
			// The link is resumed before the write so the request has a connection to go out on.
			resumeComms();
		}
		write(request);
		updateDisplay();
	}

	/**
	 * With an empty editor the focus moves there; if the keypad was hidden it is shown and nothing
	 * is sent, and if it was already open it is hidden and doRequest returns at once on the empty
	 * text.
	 */
	public boolean doRequestFromCall(){
		if("".equals(phoneEditor.getText().toString())){
			phoneEditor.grabFocus();
			if(! keypad.isVisible()) {
				keypad.show();
				return true;
			}
		}
		if(keypad.isVisible()) {
			keypad.hide();
		}
		return doRequest();
	}

	/**
	 * Every path that returns gives true; the number decides whether it is saved as the user's
	 * own, handled as a special code, or sent as a real request.
	 */
	public boolean doRequest() {
		String number = phoneEditor.getText().toString();
		if("".equals(number)) return true;
		// Text longer than 19 characters, such as 20 digits, is thrown away and the editor is
		// focused again.
		if(number.length() > 19) {
			phoneEditor.setText("");
			phoneEditor.grabFocus();
			return true;
		}
		// Flow -4 is set by checkMyNumber; the entry is then saved as the user's own number, not
		// sent as a request.
		if(WeQ4UModel.getFlowState(this) == -4) {
			setPreference("myNumber", number);
			WeQ4UModel.setFlowState(-1);
			return true;
		}
		MLog.info("Destination is " + number);
		// Special numbers below are diagnostic codes handled locally
		if ("00000001".equals(number)) {
			// A fake open-request reply with status WAITINGOFFHOLD and queue time 503, fed through
			// the service's processing as though the server had sent it.
			String message = makeMessage("openrequest", "status", "WAITINGOFFHOLD", "queuetime", "503");
			fromFake = true;
			WeQ4UService.instance.process(message);
			return true;
		} else if ("00000002".equals(number)) {
			doAlert("Cancel Call", "We are still queueing for you.  Are you sure you want to cancel your call?", "End Call", "Go Back", "cancelCall");
			return true;
		} else if ("00000003".equals(number)) {
			doAlert("Info Alert", "This is for informational purposes only\n\nThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyTThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for inThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for informational purposes onlyThis is for inhis is for informational purposes onlyThis is for informational purposes only", null, "Thanks for that", null);
			return true;
		} else if ("00000004".equals(number)) {
			doAlert("Test Call", "Press call to make call", "Call", "Cancel", "tel://02079460123");
			return true;
		} else if ("00000005".equals(number)) {
			doAlert("Test URL", "Press get to see page", "Get", "Cancel", "http://www.app-host.example");
			return true;
		} else if ("00000006".equals(number)) {
			// Sends a "Bye" message through the same processing path.
			WeQ4UService.instance.process(makeMessage("Bye"));
			return true;
		} else if ("00000007".equals(number)) {
			// A fake feedback element with fixed ids and numbers for the feedback flow.
			WeQ4UService.instance.process(makeMessage("feedback", "requestid", "171570", "callerid", "07700900123", "destination", "08081570123", "realdestination", "03069990123", "status", "9"));
			return true;
		} else if("5555".equals(number)){
			// A purchase alert whose action "PurchaseMonthly" reaches the "Purchase" branch of
			// alertClick.
			String msg = makeMessage("alert", "title", "Purchase Title", "message", "Go on, you know you want to.", "actionName", "Do purchase", "cancelName", "Later", "action", "PurchaseMonthly");
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if ("5556".equals(number)) {
			// Unlike most codes here, this branch and the next fall through to the final return
			// true.
			onPurchaseMonthly();
		} else if ("5557".equals(number)) {
			onExpireMonthly();
		} else if("5558".equals(number)){
			infoLabel.showInfoFromPreference("endedMessage");
			return true;
		} else if("5510".equals(number)){
			// Hides the banner ad view when one exists.
			AdView view = getGoogleBannerAdView();
			if(view != null) view.setVisibility(View.GONE);
			return true;
		} else if("5511".equals(number)){
			// Shows the app version and the stored preferences version in an alert.
			String msg = makeMessage("alert", "title", "App details", "message", "App version: "+Settings.appVersion+", Prefs: "+getPreference("prefsVersion"), "actionName", "OK", "cancelName", "Cancel", "action", "");
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if("5512".equals(number)){
			// The REQUESTED response is written before the fake message that asks for the ad.
			write(AdHelper.buildOguryResponse(null, "REQUESTED"));
			String msg = makeMessage("ogury");
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if("5513".equals(number)){
			// The attribute values are URL-encoded, matching the encoded form used by the literal
			// alert and videoalert strings elsewhere in this class.
			String msg = makeMessage("alert",
					"title", URLEncoder.encode("Help Your Friends"),
					"message", URLEncoder.encode("Congratulations! So far you've saved saved approx. £10.53 on your mobile phone bill by using WeQ4U!\n\nWe're relying on YOU to help spread the word about WeQ4U, so if you have a moment, then PLEASE help your friends and family save money too, by posting on Facebook about WeQ4U!" +
							"  Telling your friends and family about your massive savings with WeQ4U also helps them live a stress-free life, so you can think of your post as your good deed for the day..."),
					"actionName", "Facebook",
					"cancelName", "Later",
					"action", "Share",
					"contentURL", URLEncoder.encode("http://www.app-host.example"),
					"contentTitle", URLEncoder.encode("I saved £30 with WeQ4U!"),
					"imageURL", URLEncoder.encode("http://www.app-host.example/images/iconplain1024.png"),
					"contentDescription", URLEncoder.encode("UK's top app for calling businesses. WeQ4U is a FREE Android/iPhone App and Service that puts you through to UK 01,02,03 and 08 numbers for FREE, without queueing. Mobile users save approx. 45p per minute on their 084 and 087 calls with WeQ4U, whether they encounter a queue or not, so it saves you money and time.")
			);
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if("5514".equals(number)){
			// Hashes each signing certificate with SHA, Base64-encodes it and joins the results
			// with " , "; Base64.DEFAULT adds a line break after each one, and a failed lookup or
			// missing algorithm returns without any alert.
			String allKeys = "";
			try {
				PackageInfo info = getPackageManager().getPackageInfo("com.evdelix", PackageManager.GET_SIGNATURES);
				for (Signature sig : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(sig.toByteArray());
					String ourSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					MLog.info("Signature " + ourSignature);
					allKeys += ourSignature + " , ";
				}
			} catch(PackageManager.NameNotFoundException nse){
				return true;
			} catch (NoSuchAlgorithmException nse){
				return true;
			}
			String msg = makeMessage("alert",
					"title", "Debug info",
					"message", allKeys,
					"actionName", "OK",
					"cancelName", "Cancel",
					"action", "");
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if("5515".equals(number)){
			String msg = makeMessage("toast", "message", "Test toast");
			fromFake = true;
			fakeMessage(msg);
			return true;
		} else if("5516".equals(number)){
			String facebookID = "TEST";
			// The response is written to the server before the fake element is processed locally,
			// as in the ad case above.
			write(AdHelper.buildFacebookResponse(facebookID, "REQUESTED", null));
			String msg = makeMessage("facebook", "facebookid", facebookID);
			WeQ4UService.instance.process(msg);
			return true;
		} else if("5517".equals(number)){
			String googleID = "TEST";
			write(AdHelper.buildGoogleResponse(googleID, "REQUESTED", null));
			String msg = makeMessage("google", "googleid", googleID);
			WeQ4UService.instance.process(msg);
			return true;
		} else if("5518".equals(number)){
			// Literal preference elements that turn the banner and footer on; the next code turns
			// them off.
			WeQ4UService.instance.process("<preference key=\"doGoogleBanner\">true</preference >");
			WeQ4UService.instance.process("<preference key=\"doWeQ4UFooter\">true</preference >");
			return true;
		} else if("5519".equals(number)){
			WeQ4UService.instance.process("<preference key=\"doGoogleBanner\">false</preference >");
			WeQ4UService.instance.process("<preference key=\"doWeQ4UFooter\">false</preference >");
			return true;
		} else if("5520".equals(number)){
			// Resetting scale values to "DEFAULT_VALUE" marks them as unset.
			setPreference("scaleFact", "DEFAULT_VALUE");
			return true;
		} else if("5521".equals(number)){
			setPreference("oldScaleFact", "DEFAULT_VALUE");
		} else if("5522".equals(number)){
			// Moves the flow to 9 and marks the phone as idle right now, the time that onResume
			// and shouldShowVideo compare against.
			WeQ4UModel.setFlowState(9);
			WeQ4UEndCallReceiver.lastBecameIdle = System.currentTimeMillis();
			updateDisplay();
		} else if("111111".equals(number)){
			// Clearing prefsVersion makes checkPreferences treat the stored preferences as
			// outdated and check them again.
			PreferenceChecker checker = new PreferenceChecker(this);
			checker.setPreference("prefsVersion", "DEFAULT_VALUE");
			checker.checkPreferences(this);
		} else if("5530".equals(number)){
			// Only marks the messaging registration as not done; the next code also clears the
			// saved token.
			setPreference("GCMRegistered","false");
			return true;
		} else if("5531".equals(number)){
			setPreference("GCMRegistered","false");
			setPreference("GCMToken", "DEFAULT_VALUE");
			return true;
		} else if("5532".equals(number)){
			setPreference("bannerType", "facebook");
			return true;
		} else if("5533".equals(number)){
			setPreference("bannerType", "google");
			return true;
		} else if("5534".equals(number)){
			testHereIAm();
			return true;
		} else if("5535".equals(number)){
			// A fake agent-answer notice, processed like one from the server.
			WeQ4UService.instance.process("<Notify status=\"AGENTANSWER\" />");
			return true;
		} else if("5536".equals(number)){
			// Plays sound 2 and posts the hang-up notification text.
			WeQ4UService.sm.playSound(2);
			WeQ4UService.instance.doNotification("The Call Centre has Hung Up!", "Sorry, the call centre has hung up on us. How rude! :-( Touch Here to start another call.");
			return true;
		} else if("5537".equals(number)){
			// Builds one alert element from pre-encoded attribute parts and processes it like a
			// server message.
			String a1 = "<alert title=\"Help+Your+Friends\" ";
			String a2 = "message=\"Congratulations%21+So+far+you%27ve+saved+a+total+of+%C2%A324.12+on+your+mobile+phone+bill+by+using+our+unique+service+-+Go+You%21%0A%0AWe%27re+relying+on+YOU+to+help+spread+the+word+about+WeQ4U%2C+so+if+you+have+a+moment%2C+then+PLEASE+help+your+friends+and+family+save+money+too%2C+by+" +
					"posting+on+Facebook+about+WeQ4U%21%0A%0ATelling+your+friends+and+family+about+your+savings+with+WeQ4U+also+helps+them+live+a+stress-free+life%2C+so+you+can+think+of+your+post+as+your+good+deed+for+the+day...%0A%0ASomething+else+to+make+you+smile%3A+Today+when+meeting+new+people+remember+they+are+made+of+the+same+energy+as+you+and+the+same+DNA+%2899.9%25%29.+Make+friends+by+" +
					"seeing+yourself+in+their+eyes+%3A%29\" ";
			String a3 = "actionName=\"Facebook+%3A%29\" ";
			String a4 = "cancelName=\"Later\" ";
			String a5 = "action=\"Share\" ";
			String a6 = "contentURL=\"http%3A%2F%2Fwww.app-host.example\" ";
			String a7 = "contentTitle=\"I%27ve+saved+%C2%A324.12+with+WeQ4U%21\" ";
			String a8 = "imageURL=\"http%3A%2F%2Fwww.app-host.example%2Fimages%2Ficonplain1024.png\" ";
			String a9 = "contentDescription=\"UK%27s+top+app+for+calling+businesses.+WeQ4U+is+a+FREE+Android%2FiPhone+App+and+Service+that+puts+you+through+to+UK+01%2C02%2C03+and+08+numbers+for+FREE%2C+without+queueing.+Mobile+users+save+approx.+45p+per+minute+on+their+084+and+087+calls+with+WeQ4U%2C+whether+they+encounter+a+queue+or+not%2C+so+WeQ4U+saves+you+money+and+time.\" />";
			String c = a1+a2+a3+a4+a5+a6+a7+a8+a9;
			WeQ4UService.instance.process(c);
		} else if("5538".equals(number)){
			// Reserved code; no action.
		} else if("5539".equals(number)){
			testVideoAlert();
		} else if("5540".equals(number)){
			// Flow 11 followed by a redraw.
			WeQ4UModel.setFlowState(11);
			updateDisplay();
		} else if("5541".equals(number)){
			// Writes an extra request to the server with a dummy attribute.
			write(makeMessage("extrarequest", "dummy", "value"));
		} else if("5542".equals(number)){
			// Clears the stored 03 unlock expiry.
			PreferenceHelper.setPreference(this, "03_unlock_expires", "DEFAULT_VALUE");
		} else if("5543".equals(number)){
			Settings.isLogDebug = true;
		} else {
			// Any number not matched above is a real request.
			handleRequest(number);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MLog.info("Back pressed");
		// Back closes an open keypad first and consumes the key; every other key, or back with the
		// keypad closed, goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && keypad != null && keypad.isVisible()) {
			keypad.hide();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setContentView(int id) {
		MLog.info("Setting contentView to "+id+" "+currentLayoutID, new Throwable());
		if(id == currentLayoutID){
			MLog.info("No change to layout ID - returning.");
			return;
		}
		currentLayoutID = id;
		setContentViewInner(id);
		updateDisplay();
	}

	/**
	 * Only the main layout gets its views bound; other layouts keep whatever fields were bound
	 * earlier.
	 */
	private void setContentViewInner(int id){
		super.setContentView(id);
		if(id != R.layout.main){
			MLog.info("WeQ4UActivity not grabbing display.");
			return;
		}
		grab();
	}

	private void setAutoUseCheckBox(){
		// Checked only when autoUse is non-empty and the device runs Android Q or later; for
		// example "BusPremFree" on API 28 still shows unchecked.
		String autoUse = PreferenceHelper.getAutoUse(this);
		MLog.info("Setting autoUseCheckBox based on "+autoUse);
		if("".equals(autoUse) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
		    autoUseCheckBox.setChecked(false);
		} else {
		    autoUseCheckBox.setChecked(true);
		}
	}

	/**
	 * Binds every main-layout view into fields and wires the listeners; updateDisplay relies on
	 * directButton being non-null as proof that this finished.
	 */
	private void grab(){
		MLog.info("WeQ4UActivity grabbing display.");

		statusLayout = findViewById(R.id.statusLayout);

		editLayout = (EditLayout) findViewById(R.id.editLayout);
		// If editLayout is not there yet, binding retries after 500 ms and nothing else is bound,
		// so fields stay null until a retry succeeds.
		if(editLayout == null){
			MLog.error("Not got editLayout!");
			Runnable run = new Runnable(){
				public void run(){
					grab();
				}
			};
			mHandler.postDelayed(run, 500);
			return;
		} else {
			MLog.info("Got editLayout", new Throwable());
		}

		phoneEditor = (PhoneEditorView) editLayout.findViewById(R.id.phoneEditor);
		phoneEditor.activity = this;

		String lastNumber = getPreference("lastNumber");
		String lastEdit = getPreference("lastEdit");

		long lastN = -1;
		long lastE = -1;

		// Each timestamp is read only when its value is set, and a bad number falls back to -1.
		if(!"DEFAULT_VALUE".equals(lastNumber)) {
			try{
				lastN = Long.parseLong(getPreference("lastNumberWhen"));
			} catch(Exception e){
				lastN = -1;
			}
		}

		if(!"DEFAULT_VALUE".equals(lastEdit)) {
		    try{
			    lastE = Long.parseLong(getPreference("lastEditWhen"));
		    } catch(Exception e){
			    lastE = -1;
		    }
		}
		MLog.info("Times are "+lastN+" "+lastE);
		// The newer of the last sent number and the last edit wins; for example when-times 100 and
		// 200 pick the edit. The else-if is reached only when lastE is not greater than lastN, so
		// with lastN == -1 both are -1 and the editor starts empty.
		if(lastE > lastN){
			lastNumber = lastEdit;
		} else if (lastN <= lastE && lastN == -1){
			lastNumber = "";
		}
		phoneEditor.setText(lastNumber);

		keypad = (KeypadView) findViewById(R.id.keypad);
		keypad.setWeQ4UActivity(this);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		// Layout animation is turned on only when Settings.useHoneycomb is set; otherwise any
		// transition is removed.
		if (Settings.useHoneycomb) {
			if(transition == null) {
				transition  = new LayoutTransition();
			}
			mainLayout.setLayoutTransition((LayoutTransition)transition);
		} else {
			mainLayout.setLayoutTransition(null);
		}

		serverStatusLabel = (ServerStatusTextView) findViewById(R.id.serverStatusLabel);

		InfoTextView potentialNewInfoLabel = (InfoTextView) findViewById(R.id.infoLabel);
		// A new label gets its scrolling movement method only when the view has changed, so a
		// re-grab of the same view does not set it again.
		if(infoLabel == null || !infoLabel.equals(potentialNewInfoLabel)){
			infoLabel = potentialNewInfoLabel;
			if(infoLabel != null){
			    infoLabel.setMovementMethod(new ScrollingMovementMethod());
			}
		}
		mainWebView = (VideoAlertWebView) findViewById(R.id.mainWebView);
		mainVideoAlertButton = (VideoAlertButton) findViewById(R.id.mainVideoAlertButton);

		// Assumes infoLabel was found; a missing view makes this line throw.
		MLog.info("Text size is "+infoLabel.getTextSize());

		debugLabel = (TextView) findViewById(R.id.debugLabel);
		button1 = (Button) findViewById(R.id.button1);
		weq4uButton = (ImageButton) findViewById(R.id.weq4uButton);
		shareButton = (ImageButton) findViewById(R.id.shareButton);
		upgradeLabel = (TextView) findViewById(R.id.upgradeLabel);
		xtraLabel = (TextView) findViewById(R.id.xtraLabel);

		timeLabel = (QueueTimerView) findViewById(R.id.timeLabel);
		timeLabel.activity = this;
		cancelButton = (Button) findViewById(R.id.cancelButton);
		autoUseCheckBox = (CheckBox) findViewById(R.id.autoBox);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.callButton).setOnClickListener(this);
		findViewById(R.id.directButton).setOnClickListener(this);
		findViewById(R.id.weq4uButton).setOnClickListener(this);
		findViewById(R.id.mastRow).setOnClickListener(this);
		findViewById(R.id.mainVideoAlertButton).setOnClickListener(this);
		shareButton.setOnClickListener(this);
		setAutoUseCheckBox();
		// Puts the checkbox back to the stored preference after every change, so a tap does not
		// change it; setChecked fires the listener again only when the value changes, so it
		// settles after one round.
		autoUseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				setAutoUseCheckBox();
			}
		});
		// The tap opens the AutoUse screen instead, and that screen changes the preference.
		autoUseCheckBox.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				MLog.info("AutoUse launching.");
				// Marked before the start so stopServiceOnPause keeps the service running while
				// the screen opens.
				AutoUse.launching = true;
				Intent intent1 = new Intent(WeQ4UActivity.this, AutoUse.class);
				write(CommsActivity.makeMessage("autoUse", "status", "SHOWING"));
				startActivity(intent1);

			}
		});
		autoUseCheckBox.setText(Html.fromHtml("Auto Use&nbsp;&nbsp;"));

		// Taken from editLayout, not from the whole window.
		callButton = (Button) editLayout.findViewById(R.id.callButton);
		directButton = (DirectButtonView) findViewById(R.id.directButton);
		directButton.setActivity(this);
		// Runs last, once phoneEditor exists, since it may overwrite the editor text.
		checkMyNumber();
	}

	/**
	 * With no saved own number it moves the flow to -4 and starts the editor at "07" so the user
	 * types their own mobile number, which doRequest then saves.
	 */
	private boolean checkMyNumber(){
		if("DEFAULT_VALUE".equals(getPreference("myNumber"))) {
			WeQ4UModel.setFlowState(-4);
			phoneEditor.setText("07");
			updateDisplay();
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MLog.info("onCreate() called " + savedInstanceState);
		lastCreate = System.currentTimeMillis();
		currentLayoutID = -1;
		// Installs of version "0.5.6" get autoUse set to "BusPremFree".
		if("0.5.6".equals(getPreference("appVersion"))){
			setPreference("autoUse", "BusPremFree");
		}
		PermissionHelper.checkPermissions(this);
		// A window feature must be requested before any content view is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * The handler is installed before "Create" is written so no reply is missed; the main layout
	 * is set only if a subactivity has not already set one, and a pending flow of -2 or -6 is
	 * reset to -3.
	 */
	public void onGotPermissions(){
		MLog.info("Yay we got the permissions!");
		setActivityState(ActivityState.INIT);
		lastOpen = System.currentTimeMillis();
		destroyed = false;
		MLog.info("Props: "+System.getProperties());
		MLog.info("Http Agent "+ System.getProperty("http.agent"));
		MLog.info(Build.MODEL + "@" + Build.DEVICE + "@" + Build.PRODUCT +  "@" + Build.MANUFACTURER);

		setCommsHandler(new IncomingHandler());
		write(makeMessage("Create"));
		setActivityState(ActivityState.INIT);
		super.onGotPermissions();
		setActivityState(ActivityState.WAITING);
		if(currentLayoutID == -1) {
			MLog.info("Layout not set by sub-activities");
			setContentView(R.layout.main);
		}
		MLog.info("Activity status is "+ActivityState.getCodeName(getActivityState()));
		setDialNumber(getPreference("dialNumber"), false);

		if(-2 == WeQ4UModel.getFlowState(this)
				|| -6 == WeQ4UModel.getFlowState(this)
				){
			WeQ4UModel.setFlowState(-3);
		}
		updateDisplay();
	}

	@Override
	public void onDestroy() {
		MLog.info("onDestroy() called");
		destroyed = true;
		if(timeLabel != null){
			timeLabel.stopTicking();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		MLog.info("onStop() called");
		if(timeLabel != null){
			timeLabel.stopTicking();
		}
		super.onStop();
	}

	@Override
	public void onStart(){
		MLog.info("onStart() called");
		super.onStart();
		updateDisplay();

	}

	@Override
	public void onPause() {
		if(!PermissionHelper.checkPermissions(this)){
			super.onPause();
			return;
		}
		write(makeMessage("Pause"));
		int flowState = WeQ4UModel.getFlowState(this);
		MLog.info("onPause() called "+flowState);
		if(timeLabel != null){
			timeLabel.stopTicking();
		}
		paused = true;
		if(
				-21 == flowState ||
						-20 == flowState ||
						-6 == flowState ||
						7 == flowState ||
						8 == flowState ||
						9 == flowState
				) {
			WeQ4UModel.setFlowState(11);
			flowState = 11;
		}
		if(-12 == flowState ||
				-3 == flowState ||
				-1 == flowState ||
				11 == flowState ||
				15 == flowState

				) {
			setDialNumber(getPreference("mainDialNumber"), true);
		}
		super.onPause();
	}

	@Override
	public void onRestart(){
		MLog.info("onRestart() called");
		super.onRestart();
		if(!PermissionHelper.checkPermissions(this)){
			return;
		}
		switch(getActivityState()){
			case ActivityState.INIT:
				setActivityState(ActivityState.WAITING);
			case ActivityState.WAITING:
				updateDisplay();
				break;
			case ActivityState.KEYPAD:
				// In the keypad state every connection state except SERVER_INIT redraws.
				switch(WeQ4UModel.getConnectionState()){
					case ConnectionState.SERVER_INIT:
						break;
					case ConnectionState.SERVER_CONNECTED:
						updateDisplay();
						break;
					case ConnectionState.SERVER_RECENT:
						updateDisplay();
						break;
					default:
						updateDisplay();
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		MLog.info("Got a permission result "+permissions+" "+grantResults);
		if(PermissionHelper.checkPermissions(this)){
			onGotPermissions();
		}
	}

	@Override
	public void onResume() {
		PermissionHelper.checkPermissions(this);
		MLog.info("On Resume permissions check: "+PermissionHelper.hasPermissions);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// A pending upgrade goes straight to the redirect role request and skips the normal resume
		// work.
		if("true".equals(getPreference("upgradeAutoUse"))){
			super.onResume();
			paused = false;
			showingAlert = false;
			MLog.info("Upgrade request received.");
			PermissionHelper.obtainRedirectRole(this);
			return;
		}
		if(!PermissionHelper.hasPermissions){
			super.onResume();
			paused = false;
			PermissionHelper.requestWhatWeNeed(this, true);
			return;
		}
		try{
			write(makeMessage("Resume"));
			MLog.info("onResume() called");
			lastOpen = System.currentTimeMillis();
			paused = false;
			super.onResume();
			// Back within 5000 ms of the phone going idle after a keypad session, the activity
			// starts again from INIT.
			if(getActivityState() == ActivityState.KEYPAD && System.currentTimeMillis() - WeQ4UEndCallReceiver.lastBecameIdle < 5000){
				setActivityState(ActivityState.INIT);
			}
			int flowState = WeQ4UModel.getFlowState(this);
			// A flow of -6 or -2 is kept for 5000 ms after the last call launch; for example a
			// resume 3 s after makeCall leaves it alone, and one at 6 s resets it to -3.
			if(-6 == flowState || -2 == flowState){
				if(System.currentTimeMillis() - lastLaunch > 5000) {
					WeQ4UModel.setFlowState(-3);
				}
			} else if(4 == flowState && "IDLE".equals(WeQ4UEndCallReceiver.getState(this)) && System.currentTimeMillis() - WeQ4UService.lastAgentAnswered < 30000){
				if(WeQ4UService.isCallQueued()){
					MLog.info("Picked up AgentAnswered in resume and phone state is idle but call is queued already - ignoring.");
				} else {
					MLog.info("Picked up AgentAnswered in resume but phone state is idle and none queued.");
					makeFirstCall();
				}
			}
		} finally{
			// In finally so the display redraws even when a step above throws.
			MLog.info("Updating display 1.");
			updateDisplay();
			findViewById(R.id.mastLabel);
		}
	}

	/**
	 * Needs a view for its window token; with nothing focused a new unattached View is used.
	 */
	public static void hideKeyboard(Activity activity){
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if(view == null){
			view = new View(activity);
		}
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Only saves the dial number preference.
	 */
	private void setDialNumber(final String number, boolean write){
		setPreference("dialNumber", number);
	}

	/**
	 * Dials the stored access number, records the editor text as the requested number, and moves
	 * the flow to -2.
	 */
	private void makeFirstCall(){
		MLog.info("Making call");
		makeCall(WeQ4UActivity.getDialNumber(this), phoneEditor.getText().toString());
		WeQ4UModel.setFlowState(-2);
		updateDisplay();
	}

	private void makeCall(String callDest, String origin){
		makeCall(callDest, origin, true, false);
	}

	/**
	 * Tells the server about the call, saves the dialled and requested numbers, then dials after
	 * 2000 ms. The permission is checked when the timer fires, not when it is scheduled; isFirst
	 * tells the service a first call is starting.
	 */
	private void makeCall(String callDest, String origin, boolean isFirst, boolean isMobile){
		MLog.info("Making call to "+callDest+" requested "+origin);
		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		write(makeMessage("calling", "dialnumber", callDest, "tag", "activity"));
		setPreference("lastDialledAccessNumber", callDest);
		setPreference("lastRequested", origin);
		callIntent.setData(Uri.parse("tel:" + callDest));
		if(isFirst){
			WeQ4UService.onMakingCall();
		}
		lastLaunch = System.currentTimeMillis();
		updateDisplay();

		final Timer phoneTimer = new Timer();
		phoneTimer.schedule(new TimerTask(){
			public void run() {
				// One task only, so its thread ends with it.
				phoneTimer.cancel();
				if(PermissionHelper.hasBasicPhonePermission(WeQ4UActivity.this)){
					startActivity(callIntent);
				} else {
					toast("WeQ4U could not launch your call. Please allow the necessary permission and try again.");
				}
			}
		}, 2000);


	}

	@Override
    public void onServicePresent(){
        MLog.info("onServicePresent");
        super.onServicePresent();
	    updateDisplay();
	}

	/**
	 * "service" is checked with its own if, so it runs before the element is matched against the
	 * chain below.
	 */
	private void handleRead(Element m) {
		MLog.info("Message is " + m);
		String nodeName = m.getNodeName();
		MLog.info("Node name: " + nodeName);
		if ("service".equals(nodeName)) {
			onServicePresent();
		}
		if ("dialnumber".equals(nodeName)) {
			String newNumber = m.getAttribute("number");
			MLog.info("Dial number is " + newNumber);
			// Both branches end up saving the same new number.
			if (!getDialNumber(this).equals(newNumber)) {
				setDialNumber(newNumber, true);
			}
			setDialNumber(newNumber, false);
		} else if ("response".equals(nodeName)) {
			boolean call = false;
			boolean setText = false;
			String status = m.getAttribute("status");
			MLog.info("Status: " + status);
			// "valid" places the call, while "invalid" and "notindb" only show the server's mobile
			// text on the direct button; other statuses just redraw.
			if ("valid".equals(status)) {
				call = true;
			} else if ("invalid".equals(status) || "notindb".equals(status)) {
				setText = true;
			}
			if (setText) {
				String mobileText = m.getAttribute("mobileText");
				if (null != mobileText && !"".equals(mobileText)) {
					try {
						// The text is URL-decoded as UTF-8, and a failed decode leaves the button
						// text as it was.
						directButton.setText(URLDecoder.decode(mobileText, "UTF-8"));
					} catch (Exception e) {

					}
				}
			}
			if (call) {
				makeFirstCall();
			}
			updateDisplay();
		} else if ("openrequest".equals(nodeName)) {
			String response = m.getAttribute("status");
			int resultNum;
			try {
				// An unknown status name is logged and the element is dropped without changing the
				// flow.
				resultNum = FlowState.getCodeNumber(response);
			} catch (Exception e) {
				MLog.error("Cannot find code for " + response, e);
				return;
			}
			// For code 3 the current time and the queue time are saved for the timer; queuetime
			// must be an integer, or parseInt throws.
			if (3 == resultNum) {
				String timeS = m.getAttribute("queuetime");
				Date d = new Date();
				long now = d.getTime();
				int timeE;
				timeE = Integer.parseInt(timeS);
				setPreference("when", "" + now);
				setPreference("timeAdd", "" + timeE);
			}
			// Code -10 is accepted only when the flow is already 3; from any other flow it becomes
			// -12.
			if (-10 == resultNum) {
				if (3 == WeQ4UModel.getFlowState(this)) {
					WeQ4UModel.setFlowState(resultNum);
					updateDisplay();
				} else {
					WeQ4UModel.setFlowState(-12);
					updateDisplay();
				}
			} else {
				WeQ4UModel.setFlowState(resultNum);
				updateDisplay();
			}
		} else if ("preference".equals(nodeName)) {
			updateDisplay();
		} else if ("alert".equals(nodeName)) {
			handleAlert(m);
		} else if ("videoalert".equals(nodeName)) {
			handleAlert(m);
		} else if ("Notify".equals(nodeName)) {
			MLog.info("Status: " + m.getAttribute("status"));
			write(makeMessage("ACK"));
			updateDisplay();
		} else if ("feedback".equals(nodeName)) {
			doFeedback();
			updateDisplay();
		} else if ("ogury".equals(nodeName)) {
			String oguryID = m.getAttribute("oguryid");
			newOgury(oguryID);
		} else if ("google".equals(nodeName)) {
			String googleID = m.getAttribute("googleid");
			newGoogle(googleID);
		} else if ("facebook".equals(nodeName)) {
			String facebookID = m.getAttribute("facebookid");
			newFacebook(facebookID);
		} else if("toast".equals(nodeName)) {
			// Uses the single-argument decode, which reads the text in the platform's default
			// charset.
			toast(URLDecoder.decode(m.getAttribute("message")));
		}
	}

	/**
	 * Created in onGotPermissions on the main thread, so it runs messages on that thread's looper
	 * and may touch views directly.
	 */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// MSG_READ carries a parsed Element, MSG_INFO and MSG_INFO_PREF carry info text or a
			// preference key, MSG_OTHER and MSG_SERVER carry a server status message, and MSG_COMMS
			// carries the link state. Any MSG_COMMS value other than "connected" counts as a
			// disconnect.
			switch (msg.what) {
				case WeQ4UService.MSG_READ:
					WeQ4UActivity.this.handleRead((Element) msg.obj);
					break;
				case WeQ4UService.MSG_INFO:
					WeQ4UActivity.this.infoLabel.showInfo("" + msg.obj);
					break;
				case WeQ4UService.MSG_OTHER:
				case WeQ4UService.MSG_SERVER:
					MLog.info("Got server/other " + msg.obj);
					// Static field, so the last status text is shared by every
					// ServerStatusTextView.
					ServerStatusTextView.message = msg.obj.toString();
					WeQ4UActivity.this.updateDisplay();
					break;

				case WeQ4UService.MSG_COMMS:
					MLog.info("Got comms " + msg.obj);
					if ("connected".equals((String) msg.obj)) {
						WeQ4UActivity.this.onServerConnect();
					} else {
						WeQ4UActivity.this.onServerDisconnect();
					}
					super.handleMessage(msg);
					break;
				case WeQ4UService.MSG_INFO_PREF:
					WeQ4UActivity.this.infoLabel.showInfoFromPreference("" + msg.obj);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		myClickHandler(v);
	}

	/**
	 * Routes each wired view id to its action.
	 */
	public void myClickHandler(View v) {
		MLog.info("Click Handler");
		int resourceID = v.getId();
		if (resourceID == R.id.button1){
			MLog.info("Button 1 Pressed");
			makeFirstCall();
		} else if (resourceID == R.id.cancelButton){
			MLog.info("Cancel pressed");
			onCancel();
		} else if (resourceID == R.id.callButton){
			MLog.info("Call Button Pressed ");
			fromCall = 1;
			doRequestFromCall();
		} else if (resourceID == R.id.directButton){
			MLog.info("Mobile Button Pressed ");
			// Saves the number in skipCheck, then calls the typed number itself with isFirst
			// false, so the service is not told a first call is starting.
			WeQ4UProxyCallRedirect.skipCheck = phoneEditor.getText().toString();
			makeCall(phoneEditor.getText().toString(), phoneEditor.getText().toString(), false, true);
		} else if (resourceID == R.id.weq4uButton){
			weq4u();
		} else if (resourceID == R.id.mastRow){
			// Same flow as tapping the auto-use checkbox.
			AutoUse.launching = true;
			Intent intent1 = new Intent(this, AutoUse.class);
			write(makeMessage("autoUse", "status", "SHOWING"));
			startActivity(intent1);
		} else if (resourceID == R.id.shareButton){
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareSubject = "Save money and time with 5-star WeQ4U App! I love it!";
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			String shareBody = "I'm saving \uD83D\uDCB0 and \uD83D\uDD52 calling UK call centres for FREE with FREE \u2B50\u2B50\u2B50\u2B50\u2B50 WeQ4U App! It even queues for you! Love it! \u2764\uFE0F\u2764\uFE0F\u2764\uFE0F https://www.app-host.example";
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share with"));
		} else if (resourceID == R.id.mainVideoAlertButton){
			// Turning showCrowdJustice off makes shouldShowVideo return false from then on; the
			// server is told about the click before the stored URL opens.
			setPreference("showCrowdJustice", "false");
			sendCJMessage("clicked");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceHelper.getPreference(this, "videoButtonURL")));
			WeQ4UActivity.this.startActivity(intent);
		}
	}

	private void weq4u(){
		MLog.info("Requested WeQ4U Feature");
		write(makeMessage("WeQ4U"));
	}

	@Override
	public void alertClick(DialogInterface dialog, String action) {
		if(action == null){
			dialog.cancel();
		} else if(action.startsWith("tel:")){
			String number = action.substring(4);
			setPreference("dialNumber", number.startsWith("//") ? number.substring(2) : number);
			makeFirstCall();
		} else if (action.startsWith("http")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
		} else if (action.equals("cancelCall")){
			cancelCall();
			if(fromFake ){
				fromFake = false;
				WeQ4UModel.setFlowState(15);
				updateDisplay();
			}
		} else if (action.startsWith("Purchase")){
			updateDisplay();
			dialog.cancel();
		} else if (action.startsWith("Share")){
			MLog.info("Sharing clicked");
			dialog.cancel();
		} else if (action.startsWith("BasicRequest")){
			MLog.info("User has declined to grant basic permissions.");
			// A refusal is asked again while the system still allows a rationale, or below API 23;
			// otherwise the activity finishes.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) ){
				continuePermissions();
			} else {
				finish();
			}
		} else if (action.startsWith("NotificationRequest")){
			MLog.info("User has declined to grant notification permissions.");
			// Same rule for notifications, which need a runtime permission only from API 33.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) ){
				continuePermissions();
			} else {
				finish();
			}
		} else if (action.startsWith("RedirectWarning")){
			MLog.info("User has seen the redirect warning.");
			PermissionHelper.obtainRedirectRole(this);
		} else if (action.startsWith("RedirectRequest")){
			MLog.info("Redirect request started.");
			PermissionHelper.obtainRedirectRole(this);
		} else if (action.startsWith("SystemWindowRequest")){
			MLog.info("System window request started.");
			PermissionHelper.obtainSystemAlertWindow(this);
		} else if (action.startsWith("03 Subscribe")) {
			launch03Purchase();
		} else {
			dialog.cancel();
		}
	}

	public void cancelCall(){
		MLog.info("Cancelling call...");
		write(CommsActivity.makeMessage("cancel"));
	}

	/**
	 * Asks for confirmation first; "End Call" returns "cancelCall" to alertClick, which sends the
	 * cancel.
	 */
	public void onCancel(){
		doAlert("Cancel Call", "We are still queueing for you.  Are you sure you want to cancel your call?", "End Call", "Go Back", "cancelCall");
	}

    @Override
	public void updateDisplay() {
		MLog.info("Updating display", new Throwable());
		super.updateDisplay();
		if(currentLayoutID == -1){
			MLog.info("Display not created - returning.");
			return;
		}
		if(directButton == null){
			MLog.info("Display not grabbed.");
			return;
		}
		MLog.info("Status: "+WeQ4UModel.report(this));
		if(getActivityState() == ActivityState.WAITING){
			MLog.info("Not updating - activityStatus is "+ActivityState.getCodeName(getActivityState()));
			return;
		}
		if(currentLayoutID != R.layout.main){
			MLog.info("WeQ4UActivity not updating display.");
			return;
		}
		int statusCode = WeQ4UModel.getFlowState(this);

		if(4 == statusCode && "IDLE".equals(WeQ4UEndCallReceiver.getState(this))){
			MLog.info("Problem - agentanswered but no call.");
			if(WeQ4UService.isCallQueued()){
				MLog.info("OK - got one queued.");
			} else {
				MLog.info("No call queued - launching paused: "+paused);
				if(WeQ4UService.instance != null){
					// While paused the service places the return call; once resumed the service's
					// own makeCall is used, and with no service running the activity dials itself.
					if(paused){
						MLog.info("Paused - trying service.");
						WeQ4UService.instance.makeReturnCall();
					} else {
						MLog.info("Unpaused - calling makeCall().");
						WeQ4UService.instance.makeCall();
					}
				} else {
					MLog.info("Service not running - doing directly!");
					makeFirstCall();
				}
			}
		}
		if(2 == statusCode && "IDLE".equals(WeQ4UEndCallReceiver.getState(this))){
			MLog.error("Call status mismatch - says "+WeQ4UModel.report(this)+" but idle.");
			statusCode = -12;
			WeQ4UModel.setFlowState(-12);
		}
		// Each bound view redraws itself from the model.
		directButton.onModelChange();
		serverStatusLabel.onModelChange();
		timeLabel.onModelChange();
		keypad.onModelChange();
		editLayout.onModelChange();
		setAutoUseCheckBox();
		try {
			if (getActivityState() != ActivityState.INIT) {
				switch (WeQ4UModel.getConnectionState()) {
					default:
						break;
					// When disconnected only the call button shows, and the return still runs the
					// finally block, so the web view, video button and info label update too.
					case ConnectionState.SERVER_DISCONNECTED:

						button1.setText(getPreference("buttonCall"));
						button1.setVisibility(View.VISIBLE);
						weq4uButton.setVisibility(View.GONE);
						cancelButton.setVisibility(View.GONE);
						return;
					case ConnectionState.SERVER_CONNECTED:
					case ConnectionState.SERVER_RECENT:
						button1.setVisibility(View.GONE);
						break;
				}
				// The feature button shows only in flow 2 and the cancel button only in flow 3.
				if (2 == statusCode) {
					weq4uButton.setVisibility(View.VISIBLE);
				} else {
					weq4uButton.setVisibility(View.GONE);
				}
				if (3 == statusCode) {
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					cancelButton.setVisibility(View.GONE);
				}

			} else {

				button1.setVisibility(View.GONE);
				weq4uButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		} finally{
			mainWebView.onModelChange();
			mainVideoAlertButton.onModelChange();
			infoLabel.onModelChange();
		}
	}

	@Override
	public void setActivityState(int newState) {
		MLog.info("Setting activityStatus to " + ActivityState.getCodeName(newState));
		if(getActivityState() == newState){
			MLog.info("No change - returning.");
			return;
		}
		super.setActivityState(newState);
		updateDisplay();
	}

	public void sendCJMessage(String action){
		write(CommsActivity.makeMessage("cjmessage", "action", action));
	}

	/**
	 * Needs showCrowdJustice "true" or Settings.fakeOutVideo, and the ACTIVE state. Without a full
	 * connection it returns false unless the link is recent and the flow is neither -5 nor 3.
	 */
	public boolean shouldShowVideo(){
		MLog.info("Status: "+WeQ4UModel.report(this));
		if(! ("true".equals(getPreference("showCrowdJustice")) || Settings.fakeOutVideo) ){
			return false;
		}
		int activityStatusLocal = getActivityState();
		if(activityStatusLocal != ActivityState.ACTIVE ){
			return false;
		}
		int statusCode = WeQ4UModel.getFlowState(this);
		int connectionStatus = WeQ4UModel.getConnectionState();
		if(ConnectionState.SERVER_CONNECTED != connectionStatus && (
                -5 == statusCode
				|| 3 == statusCode
				|| ConnectionState.SERVER_RECENT != connectionStatus
        )){
			return false;
		}

		// Flows -21 to 9 as listed never show the video; any other, such as 11, shows it if it is
		// faked or within 5000 ms of the phone going idle, so idle 3 s ago gives true and 6 s ago
		// gives false.
		switch(statusCode){
			case -21:
			case -20:
			case -10:
			case -6:
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return false;
			default:
				if(Settings.fakeOutVideo) {
					return true;
				}
				return System.currentTimeMillis() - WeQ4UEndCallReceiver.lastBecameIdle <= 5000;
		}
	}

}
