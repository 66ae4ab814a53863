/*
 * Intercepts an outgoing call, normalises the dialled number and, for UK domestic, 08 and
 * emergency numbers, asks a remote server over a socket whether to redirect the call to a stored
 * dial number. go() is the entry point. It resets per-call state and sets running so that
 * preference reads and writes go through the static map, then either runs onReceiveInner on the
 * calling thread (no intent, result data held by HasResultData) or hands off to finishAsync.
 * finishAsync runs RunInnerTask and waits at most maxDuration from go's start. onReceiveInner
 * sends a hello with the number, reads one NUL-terminated XML reply and passes it to process(),
 * which updates preferences and records the outcome in weQ4UUsed. conditionalToast then picks a
 * message from that outcome, and finishReceiver may block the call, shows the message, clears the
 * map and resets running.
 */
package com.evdelix;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.evdelix.activity.AutoUse;
import com.evdelix.activity.CommsActivity;
import com.evdelix.activity.FlowState;
import com.evdelix.comms.GeneralLineReader;
import com.evdelix.comms.HardcodedIPHelper;
import com.evdelix.preference.PreferenceChecker;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.preference.PreferenceSetter;
import com.evdelix.ui.Toaster;
import com.evdelix.util.HasResultData;
import com.evdelix.util.MLog;
import com.evdelix.util.SecureConnection;
import com.evdelix.util.StateNotFoundException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/*
This class intercepts outgoing calls, checks the dialled number against the WeQ4U
server and, if the number is valid, redirects the call to the WeQ4U dial number.

While a call is being handled, preferences are cached in a static map and written
to the persistent store from background threads.
*/

public class WeQ4UProxyCallRedirect implements PreferenceSetter {
	public WeQ4UProxyCallRedirect() {}

	/// Static special numbers

	// Emergency number
	static final String EMERGENCY_NUMBER = "999";

	/// Constants for all states the call can be in

	// Execute the call as normal
	static final int NOTUSED = 0;
	// Failed to connect due to timeout
	static final int TIMEDOUT = 1;
	// Number is not in WeQ4U database
	static final int NOTINDB = 9;
	// Error of some kind, may have been pick up or a comms error
	static final int ERROR_UNKNOWN = 4;
	// No dial number or phone number
	static final int ERROR_NULL = 3;
	// Autouse is disabled
	static final int DISABLED = 2;
	// Autouse is disabled on freephone
	static final int DISABLED_FREEPHONE = 6;
	// Autouse is disabled on business numbers
	static final int DISABLED_BUSINESS = 106;
	// Autouse is disabled on premium numbers
	static final int DISABLED_PREMIUM = 107;
	// Already in sub processing
	static final int ALREADY_CHECKING = 5;
	// Intercepted a call to WeQ4U
	static final int DIALLED_WEQ4U = 7;
	// Service has an open request
	static final int OPENREQUEST = 8;

	// Invalid number
	static final int INVALID = 10;
	// Valid number - call directed to WeQ4U
	static final int VALID = 11;

	/**
	 * Outcome code for the current call. go() resets it to TIMEDOUT, so any path that never
	 * records another outcome is reported by conditionalToast as a poor connection.
	 */
	int weQ4UUsed = TIMEDOUT;
	/**
	 * Set by go() and onReceiveInner; the one-argument getPreference and setPreference depend on
	 * it being set first.
	 */
	Context context;
	Context runContext;
	/**
	 * Result holder passed to go(). It is used for result data whenever the call is not async or
	 * goAsync produced no PendingResult.
	 */
	HasResultData rds;
	/**
	 * Only set in finishAsync, and only when rds is a BroadcastReceiver; it must be finished for
	 * the broadcast to complete.
	 */
	BroadcastReceiver.PendingResult result;
	/**
	 * Created lazily by write() on the current socket; onReceiveInner resets it so a new socket
	 * gets a new writer.
	 */
	PrintWriter pw;

	/**
	 * The object that last ran go(). setServerResult writes through it so the value also lands in
	 * the in-memory map.
	 */
	static WeQ4UProxyCallRedirect instance;

	/**
	 * Per-call preference cache, guarded by synchronizing on the map itself. It is read and
	 * written only while running is true and is cleared at the start of go() and in
	 * finishReceiver.
	 */
	static HashMap<String, String> preferences = new HashMap<String, String>();
	/**
	 * Taken from the reply's method attribute. Value 1 places a separate call to the dial number;
	 * any other value rewrites the outgoing number.
	 */
	int callMethod = 0;
	/**
	 * Set from TelephonyManager only on Android Q and later; read later by onReceiveInner's number
	 * filter and by finishReceiver.
	 */
	static boolean isEmergencyNumber=false;
	/**
	 * True when go() received an intent. It then chooses PendingResult over rds and skips
	 * finishReceiver in go's finally block.
	 */
	static boolean doAsync=true;

	/**
	 * Time go() started. runAndWait subtracts the time already spent from maxDuration so the total
	 * wait stays within budget.
	 */
	static long lastCallMade = -1;
	/**
	 * Total time budget in milliseconds for the server check, counted from the start of go().
	 */
	static long maxDuration = 4500;
	/**
	 * While true, getPreference and setPreference use the static map; finishReceiver sets it back
	 * to false.
	 */
	static boolean running = false;

	static String waitObj = "WaitOnMe";
	/**
	 * Read once per call in go() from the store, after which the stored value is reset to
	 * DEFAULT_VALUE.
	 */
	static String lastRequested = null;
	/**
	 * A number let through once without any server check; go() clears it after a match.
	 */
	public static String skipCheck = null;

	/**
	 * Shared by every call. It is configured once in the static block below, and process() builds
	 * a fresh DocumentBuilder from it each time.
	 */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	static {
		// Refuse DTDs so that server XML cannot pull in external entities
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// setFeature throws when the parser does not know the feature; catching it lets the
			// class still load with only entity expansion turned off.
			MLog.info("Doctype declarations cannot be disabled: " + e.getMessage());
		}
		factory.setExpandEntityReferences(false);
	}


	/* Return crafted phone number, corrected to work with WeQ4U server as follows:
	 *
	 * Remove all spaces
	 * If the number was dialled from history and has an 03 number appended,
	 * strip the appended number, keeping a leading + if there was one
	 */
	private static String processPhoneNumber(String t) {
		// Null passes straight through. Any exception inside leaves the result as the
		// space-stripped value, or the input if stripping itself failed.
		if (t == null)
			return t;
		String tnew = t;
		try {
			tnew = t.replaceAll(" ", "");
			// Digits are examined from a position counted back from the end of the string: 12
			// characters, or 11 when the number ends with a closing bracket.
			int len = 12;
			if (tnew.endsWith(")")) {
				len = 11;
			}

			// The history check only applies to strings over 19 characters in which "03" appears
			// after index 9. In that case, if the examined tail starts with "03", the last 11
			// digits are dropped and isDialFromHistory is set for go() to act on.
			if (tnew.length() > 19 && tnew.lastIndexOf("03") > 9) {
				String justNumbers = tnew.replaceAll("[^\\d]", "");
				MLog.info("justNumbers: "+justNumbers);
				String test = justNumbers.substring(tnew.length() - len);
				MLog.info("test: "+test);
				if (test.startsWith("03"))
				{
					isDialFromHistory=true;
					// Note justNumbers here does not have the +
					tnew = justNumbers.substring(0, justNumbers.length() - 11);
					// justNumbers has had the + removed along with all other non-digits, so the +
					// is put back from the original input.
					if (t.startsWith("+"))
						tnew = "+" + tnew;
				}

			}

		} catch (Exception e) {
			MLog.error("Exception processing " + tnew, e);
		}
		MLog.info("Returning " + tnew);
		return tnew;
	}

	/*
	 * Converts a URL-encoded leading + and the UK international prefix
	 * to the national 0 form.
	 */
	private static String trimInput(String t) {
		// Example: "%2B441234567890" first becomes "+441234567890" and then "01234567890". A bare
		// "441234567890" also becomes "01234567890", and any other number is returned unchanged.
		if (t == null)
			return t;
		String tnew = t;
		try {
			if (t.startsWith("%2B") || t.startsWith("%2b"))
				tnew = "+" + t.substring(3);
			if (tnew.startsWith("+44")) {
				tnew = "0" + tnew.substring(3);
			} else if (tnew.startsWith("44")) {
				tnew = "0" + tnew.substring(2);
			}
		} catch (Exception e) {
			MLog.error("Exception trimming " + tnew, e);
		}
		return tnew;
	}

	/*
	 * If running, return from static map AKA cache.  Else return from
	 * persistent file.
	 */
	public static String getPreference(Context context, String key) {
		// Returns the sentinel "DEFAULT_VALUE" when the key is absent, and callers compare against
		// that string. Values set earlier in the same call are found in the map even before their
		// background commit has run.
		String out = null;
		if (running) {
			synchronized (preferences) {
				out = preferences.get(key);
			}
		}
		if (out != null) {
			MLog.info("Returning pref from map " + key + " " + out);
			return out;
		}
		SharedPreferences ps = context.getSharedPreferences("weq4usettings", Context.MODE_PRIVATE);
		if (ps == null) {
			out = "DEFAULT_VALUE";
		} else {
			out = ps.getString(key, "DEFAULT_VALUE");
		}
		MLog.info("Returning pref from store " + key + " " + out);
		return out;
	}

	/**
	 * The map is updated before the store, so later reads in the same call see the new value at
	 * once. Each store write runs on its own thread, so this code does not fix the order in which
	 * separate commits finish.
	 */
	public void setPreference(Context context, String key, String value) {
		MLog.info("Queue set preference " + key + " " + value);
		if (running) {
			synchronized (preferences) {
				preferences.put(key, value);
			}
		}
		// This is running with a saved object ref
		Runnable r = new Runnable() {
			String key;
			String value;
			Context c;

			// Copies this call's arguments into the runnable's fields before the thread starts.
			public Runnable init(Context context, String key, String value) {
				this.key = key;
				this.value = value;
				this.c = context;
				return this;
			}

			public void run() {
				MLog.info("Seting pref " + key + " to " + value);
				SharedPreferences ps = c.getSharedPreferences("weq4usettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = ps.edit();
				ed.putString(key, value);
				// Blocking commit; it runs on the spawned thread, not the caller's.
				ed.commit();
			}
		}.init(context, key, value);
		new Thread(r).start();
	}

	// Process the inbound XML.  Returns true on normal processing, throws Hostchanged if host changed
	// Returns false if driver should immediately return
	boolean process(Context context, String xml) throws HostChangedException {
		// With a null phone number, the check for a dial to the service's own number never
		// matches.
		return process(context, xml, null);
	}

	// Process the inbound XML.  Returns true on normal processing, throws Hostchanged if host changed
	// Returns false if driver should immediately return
	boolean process(Context context, String xml, String phoneNumber) throws HostChangedException {
		// Update the time we last saw the server
		WeQ4UService.setLastSeen(context, System.currentTimeMillis());
		// The root element name selects the action: dialnumber, response, openrequest, shutdown or
		// preference. Any other name is logged and the method returns true.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			Element inputTag = doc.getDocumentElement();
			String tagname = inputTag.getNodeName();
			// Stores the dial number if it differs from the current one. If the dialled number is
			// the dial number itself, the outcome becomes DIALLED_WEQ4U and the caller stops.
			if ("dialnumber".equals(tagname)) {
				String dialnumber = inputTag.getAttribute("number");
				MLog.info("Dial number is " + dialnumber);
				if (!WeQ4UActivity.getDialNumber(context).equals(dialnumber)) {
					setPreference(context, "dialNumber", dialnumber);
				}
				String mainDialNumber = inputTag.getAttribute("main");
				// getAttribute returns an empty string for a missing attribute, so this test skips
				// absent values as well as empty ones.
				if (mainDialNumber != null && !("".equals(mainDialNumber)))
					setPreference(context, "mainDialNumber", mainDialNumber);
				if (dialnumber.equals(phoneNumber)) {
					MLog.info("This is a dial to WeQ4U. Aborting intercept.");
					weQ4UUsed = DIALLED_WEQ4U;
					return false;
				}
				return true;
			} else if ("response".equals(tagname)) {
				String dialnumber = inputTag.getAttribute("number");
				MLog.info("Dial number is " + dialnumber);
				// Do not clobber an existing phone number with empty
				if (dialnumber != null && !("".equals(dialnumber))) {
					if (!WeQ4UActivity.getDialNumber(context).equals(dialnumber)) {
						setPreference(context, "dialNumber", dialnumber);
					}
				}
				String mainDialNumber = inputTag.getAttribute("main");
				if (mainDialNumber != null && !("".equals(mainDialNumber)))
					setPreference(context, "mainDialNumber", mainDialNumber);
				if (dialnumber.equals(phoneNumber)) {
					MLog.info("This is a dial to WeQ4U. Aborting intercept.");
					weQ4UUsed = DIALLED_WEQ4U;
					return false;
				}

				// "valid" records callMethod, VALID and server result -22, then falls through to
				// return true. "invalid" (-20) and "notindb" (-21) return false. Any other status
				// returns true with weQ4UUsed unchanged.
				String status = inputTag.getAttribute("status");
				MLog.info("Status: " + status);
				if ("valid".equals(status)) {
					try {
						// If method is missing or not a number, the previous callMethod stays.
						callMethod = Integer.parseInt(inputTag.getAttribute("method"));
					} catch (Exception e) {
					}
					MLog.info("Number is valid.");
					weQ4UUsed = VALID;
					// onReceiveInner redirects the call only when it reads back -22, so this value
					// and that check must stay in step.
					setServerResult(context, -22);
				} else if ("invalid".equals(status)) {
					MLog.info("Number is invalid.");
					setServerResult(context, -20);
					weQ4UUsed = INVALID;
					return false;
				} else if ("notindb".equals(status)) {
					MLog.info("Number is not in db.");
					weQ4UUsed = NOTINDB;
					setServerResult(context, -21);
					return false;
				}
			} else if ("openrequest".equals(tagname)) {
				String status = inputTag.getAttribute("status");
				int serverResult;
				try {
					// Unknown states map to -3. For every state except -3, 0 and 11, the service
					// is started and the check stops with OPENREQUEST.
					serverResult = FlowState.getCodeNumber(status);
				} catch (StateNotFoundException e) {
					MLog.error("State not found for " + status);
					serverResult = -3;
				}
				if (serverResult != -3 && serverResult != 0 && serverResult != 11) {
					MLog.info("Checking Service");
					MLog.info("Starting service");
					WeQ4UService.startServiceWithCheck(context, WeQ4UService.class);
					weQ4UUsed = OPENREQUEST;
					return false;
				}
			} else if ("shutdown".equals(tagname)) {
				// Stores upgrade text, hides the advert, resets host and port, and returns false,
				// so the call proceeds unchanged.
				String upg = "A critical update to the WeQ4U app is available through Android Marketplace.\n\n"
						+ "You must upgrade to continue to use WeQ4U.\n\n"
						+ "Please open Market Place, hit Menu, select My Apps, and then WeQ4U to update.";
				setPreference("upgradeText", upg);
				setPreference("adText", "DONT_SHOW");
				setPreference("host", "www.dialservice.example");
				setPreference("port", "4570");
				return false;
			} else if ("preference".equals(tagname)) {
				String key = inputTag.getAttribute("key");
				String type = inputTag.getAttribute("type");
				// The value is the element's text, URL-decoded; if decoding fails, the raw text is
				// kept.
				String value = inputTag.getFirstChild().getNodeValue().toString();
				MLog.info("Got preference XML " + key + " " + type + " " + value);

				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					MLog.error("Error while decoding " + value, e);
				}

				// Appends to the current value. When the key is absent, that value is
				// "DEFAULT_VALUE", so stored "ab" plus "cd" gives "abcd" but an absent key plus
				// "cd" gives "DEFAULT_VALUEcd".
				if ("append".equals(type)) {
					value = getPreference(key) + value;
				}

				// The ACK goes out on the current socket before the preference is applied,
				// including before a host change.
				String msg = CommsActivity.makeMessage("ACK");
				write(msg);

				// Splits at the first colon, so "h:4570" gives host "h" and port "4570". The
				// exception then makes onReceiveInner reconnect using the new values.
				if ("hostport".equals(key)) {
					int ix = value.indexOf(":");
					String host = value.substring(0, ix);
					String port = value.substring(ix + 1);
					MLog.info("Got new hostport " + host + " " + port);
					setPreference("host", host);
					setPreference("port", port);
					setRelaunchOnDisconnect(true);
					throw new HostChangedException();
				} else {
					MLog.info("Setting " + key + " to " + value);
					setPreference(key, value);
				}
			} else {
				MLog.info("Ignoring");
			}
			return true;
		} catch (HostChangedException hce) {
			// Rethrown so the generic catch below cannot swallow it. Parse errors, including a
			// null reply, are logged and give false.
			throw hce;
		} catch (Exception e) {
			MLog.error("Exception parsing " + xml, e);
		}
		return false;
	}

	/**
	 * Set only by processPhoneNumber; go() clears it before each call.
	 */
	static boolean isDialFromHistory = false;

	/*
	 * Orchestrate what the receiver has to do for an outgoing call.
	 */
	public void go(HasResultData r, Context context, Intent intent) {
		// running is set and the map cleared before checkPreferences, so preferences written
		// during that check are cached for this call.
		rds = r;
		running = true;
		this.context = context;
		instance = this;
		// lastRequested is consumed: it is read into the field and the stored value reset so it
		// affects only one call.
		lastRequested = PreferenceHelper.getPreference(context, "lastRequested");
		if ("DEFAULT_VALUE".equals(lastRequested))
			lastRequested = null;
		PreferenceHelper.setPreference(context, "lastRequested", "DEFAULT_VALUE");
		MLog.info("lastRequested is " + lastRequested);
		PreferenceHelper.setPreference(context, "lastDialled", "DEFAULT_VALUE");
		synchronized (preferences) {
			preferences.clear();
		}
		// Toast state lives on the instance, so it is reset here for each call.
		toastMessage = "";
		toastBG = Toaster.GREEN;
		doToast = false;
		redStart = "WeQ4U NOT active. ";

		boolean normal = true;

		try {
			weQ4UUsed = TIMEDOUT;
			lastCallMade = System.currentTimeMillis();

			new PreferenceChecker(this).checkPreferences(context);

			String phoneNumber = null;

			MLog.info("onReceive checking pendingHistory");
			runContext = context;
			// With an intent, the number comes from EXTRA_PHONE_NUMBER and the work goes async.
			// Without one, the number is the result data with "tel:" removed and everything runs
			// on this thread.
			if (intent != null) {
				doAsync = true;
				phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			} else {
				doAsync = false;
				phoneNumber = r.getResultData().replaceAll("tel:", "");
			}
			MLog.info("onReceive number " + phoneNumber);
			setPreference("lastDialled", phoneNumber);
			String dialNumber = getPreference(context, "dialNumber");
			isDialFromHistory = false;
			phoneNumber = processPhoneNumber(phoneNumber);
			MLog.info("Dial from history: " + isDialFromHistory);
			// For a history dial, the corrected number replaces the outgoing data so the appended
			// number is not dialled.
			if (isDialFromHistory)
				r.setResultData(phoneNumber);
			phoneNumber = trimInput(phoneNumber);
			checking = false;

			MLog.info("Skipcheck is " + skipCheck);
			// A one-shot pass-through for this number. It warns on 084 and 087 unless warn is Off,
			// and sets normal to false so finishReceiver will not block the call.
			if (skipCheck != null && skipCheck.equals(phoneNumber)) {
				if ((phoneNumber.startsWith("084") || phoneNumber.startsWith("087"))
						&& !"Off".equals(getPreference(context, "warn"))) {
					toast(context,
							"WeQ4U is NOT active on this call :(\nHang up now to avoid charges from your mobile network.",
							Toaster.RED, Toaster.HIGH);
				}
				skipCheck = null;
				normal = false;
				return;
			} else {
				MLog.info("onReceive phoneNumber " + phoneNumber + " dialNumber " + dialNumber);
			}

			try {
				// isEmergencyNumber exists only from API Q, so on older devices only the literal
				// EMERGENCY_NUMBER test applies.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					isEmergencyNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isEmergencyNumber(phoneNumber);
				}
			} catch (Exception e) {
				MLog.error("Exception checking emergency number");
			}

			// Intercepts only when the number differs from both stored dial numbers and either
			// starts 08, 01 or 02, is an emergency number, or the debug flag is set. For example,
			// "08451234567" is checked, while "07700900123" is not.
			if (phoneNumber != null && dialNumber != null && !dialNumber.equals(phoneNumber)
					&& (WeQ4UActivity.getDialNumber(context) == null
					|| !phoneNumber.equals(WeQ4UActivity.getDialNumber(context)))
					&& (Settings.isInterceptDebug
					|| phoneNumber.startsWith("08") || phoneNumber.equals(EMERGENCY_NUMBER) || isEmergencyNumber || phoneNumber.startsWith("01") || phoneNumber.startsWith("02"))) {
				MLog.info("onReceive OK Go!");

				// Remember the last number used with WeQ4U
				PreferenceHelper.setLastNumber(context, phoneNumber);

				// Permits all operations on the current thread, including the socket work in
				// onReceiveInner on the synchronous path.
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// The async thread finishes the receiver itself; go's finally block skips
				// finishReceiver because doAsync is true.
				if (doAsync) {
					finishAsync(intent, phoneNumber, true);
					return;
				}

				// On the synchronous path the deadline is now plus maxDuration, and the socket
				// timeouts in onReceiveInner are derived from it.
				onReceiveInner(context, intent, System.currentTimeMillis() + maxDuration);

				MLog.info("inner task resultData after is " + conditionalGetResultData());
				conditionalToast(phoneNumber);
				MLog.info("Returning");
				return;
			}
			// Starting WeQ4U itself.
			if (dialNumber != null && phoneNumber != null && (dialNumber.equals(phoneNumber)
					|| phoneNumber.equals(WeQ4UActivity.getDialNumber(context)))) {

				// The user dialled the service number directly, so no server check is made and the
				// call goes through unchanged.
				MLog.info("onReceive Calling WeQ4U - Starting service just in case " + WeQ4UModel.getFlowState(context));

				// When the call was started from the app, a confirmation is shown for the listed
				// flow states unless confirm is Off.
				if ("fromApp".equals(getPreference("pendingHistory"))) {
					MLog.info("Launched from app " + WeQ4UModel.getFlowState(context));
					int state = WeQ4UModel.getFlowState(context);
					if ((state == -12 || state == -10 || state == 7 || state == 11
							|| state == -3 || state == -2 || state == -1 || state == 0
							|| state == 1)
							&& !"Off".equals(getPreference(context, "confirm"))) {
						toast(context, AutoUse.getConfirmMessage(context, dialNumber), Toaster.GREEN, Toaster.HIGH);
					}
				}

				// Start the service from a separate thread

				MLog.info("Starting WeQ4UService in new thread");

				// After starting the service and notifying it, the thread sets flow state -2, the
				// same state a successful redirect sets in onReceiveInner.
				Runnable r2 = new Runnable() {
					private Context c;

					public Runnable init(Context context) {
						this.c = context;
						return this;
					}

					@Override
					public void run() {
						MLog.info("Actually Starting WeQ4UService in new thread");
						WeQ4UService.startServiceWithCheck(c, WeQ4UService.class);
						WeQ4UService.onMakingCall();
						WeQ4UModel.setFlowState(-2);
					}
				}.init(context);
				new Thread(r2).start();
				return;
			}
			// Return normal
		} finally {
			// Only the synchronous path finishes here; the async path calls finishReceiver from
			// its own thread.
			if (!doAsync)
				finishReceiver(normal);
		}
	}

	/**
	 * Setting null result data on an outgoing-call broadcast cancels the call; any other value
	 * becomes the number dialled.
	 */
	void conditionalSetResultData(String num) {
		if (doAsync && result != null)
			result.setResultData(num);
		else
			rds.setResultData(num);
	}

	String conditionalGetResultData() {
		if (doAsync && result != null)
			return result.getResultData();
		else
			return rds.getResultData();
	}

	/**
	 * goAsync keeps the broadcast open while a new thread runs the check, the toast selection and
	 * finishReceiver. result.finish is called last.
	 */
	public void finishAsync(Intent intent, String phoneNumber, final boolean normally) {
		// Little Go Async dance

		MLog.info("Going Async");
		// Returns without any check, leaving the result data as it was.
		if (intent == null) {
			MLog.error("Cannot go async without an intent.");
			return;
		}

		if (rds instanceof BroadcastReceiver) {
			result = ((BroadcastReceiver) rds).goAsync();
		}

		Runnable r = new Runnable() {
			Intent intent;
			String phonenumber;
			boolean normally;

			public Runnable init(Intent intent, String phonenumber, boolean normally) {
				this.intent = intent;
				this.phonenumber = phonenumber;
				this.normally = normally;
				return this;
			}

			public void run() {
				try {
					MLog.info("Starting Async thread.");

					runAndWait(intent);

					MLog.info("inner task resultData after is " + conditionalGetResultData());
					conditionalToast(phonenumber);
				} catch (Exception e) {
					MLog.error("Exeption in receiver async", e);
				} finally {
					// finishReceiver has its own try so that result.finish below is still reached
					// if it throws.
					try {
						finishReceiver(normally);
					} catch (Exception e) {
						MLog.error("Exception finishing receiver async", e);
					}
				}
				MLog.info("Finishing result. MUST MUST MUST do this.");

				// The broadcast, and therefore the outgoing call, completes only once finish is
				// called, using whatever result data was set by then.
				result.finish();
			}
		}.init(intent, phoneNumber, normally);
		new Thread(r).start();
	}

/*------------------ CLEANUP CODE -----------------*/

	String redStart = "WeQ4U NOT active. ";
	/**
	 * Message body. redStart is prefixed when the background is red, so "Poor internet
	 * connection." becomes "WeQ4U NOT active. Poor internet connection."
	 */
	String toastMessage = "";
	int toastBG = Toaster.GREEN;
	boolean doToast = false;

	/**
	 * Runs after conditionalToast on both paths and shows the toast that it selected.
	 */
	public void finishReceiver(boolean normally) {
		// Block outbound 084 and 087 calls if the user has asked for it
		if (conditionalGetResultData() != null && (conditionalGetResultData().startsWith("084") || conditionalGetResultData().startsWith("087"))
				&& normally
				&& "On".equals(getPreference(context, "block"))) {
			doToast = true;
			MLog.info("Blocking outbound 084 or 087 call.");
			redStart = "Call blocked by WeQ4U Auto Use";
			toastMessage = "";
			toastBG = Toaster.RED;
			conditionalSetResultData(null);
		}

		// Read after any blocking, so number may be null in the emergency messages.
		String number = conditionalGetResultData();

		// Treated as emergency if the OS flagged the number or the result data equals
		// EMERGENCY_NUMBER.
		boolean emergency = isEmergencyNumber || (conditionalGetResultData() != null && conditionalGetResultData().equals(EMERGENCY_NUMBER));

		if (emergency) {
			toast(context, "WeQ4U has detected a fault calling " + number + " on your phone.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "WeQ4U should NEVER be activated by your phone on " + number + " calls.  These messages should NEVER be shown.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "If your "+number+" call does NOT go through, UNINSTALL WeQ4U and dial " + number + " again.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "This is a serious fault with the version of Android supplied by your phone manufacturer.  It is NOT a fault in the WeQ4U app.",
					Toaster.RED, Toaster.DEFAULT);
			// The hello string is searched case-insensitively for a maker name to choose between
			// the two forms of the fifth message.
			String myId = CommsActivity.makeHello(context, "Hello", getPreference("prefsVersion"), null);
			if (myId.toUpperCase().contains("HUAWEI"))
				toast(context, "This fault has already been reported to Huawei.  Only Huawei can fix it.", Toaster.RED, Toaster.DEFAULT);
			else
				toast(context, "Only your phone manufacturer can fix this fault.  For your safety, WeQ4U will report this faulty Android build to them and to Google.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "Again: If your "+number+" call did NOT go through, first UNINSTALL WeQ4U, then dial "+number+" again.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "To uninstall WeQ4U, go to Home, then Apps, then tap-and-hold the WeQ4U icon until Uninstall appears, then tap Uninstall.", Toaster.RED, Toaster.DEFAULT);
			toast(context, "One last time: If your "+number+" call did NOT go through, FIRST UNINSTALL WeQ4U, THEN DIAL "+number+" again.", Toaster.RED, Toaster.DEFAULT);
		} else {
			if (toastBG == Toaster.RED) {
				toastMessage = redStart + toastMessage;
			}
			if (doToast)
				toast(context, toastMessage, toastBG, Toaster.HIGH);
		}

		// After this, getPreference reads only the persistent store.
		synchronized (preferences) {
			preferences.clear();
		}
		running = false;
	}

	/**
	 * Only 01, 02 and 08 numbers get a message, and nothing is shown when both warn and confirm
	 * are Off.
	 */
	public void conditionalToast(String phoneNumber) {
		MLog.info("WeQ4UUsed is " + weQ4UUsed);
		if (!(phoneNumber.startsWith("01") || phoneNumber.startsWith("02") || phoneNumber.startsWith("08"))) {
			MLog.info("Phone number not handled - returning.");
			return;
		}

		String confirm = getPreference(context, "confirm");
		String warn = getPreference(context, "warn");

		if ("Off".equals(warn) && "Off".equals(confirm)) {
			MLog.info("Toasts disabled.");
			return;
		}

		// Check if we are calling the main dial number
		if (("03330000000".equals(phoneNumber))
				|| (getPreference(context, "mainDialNumber").equals(phoneNumber)))
			weQ4UUsed = VALID;

		// Red warnings are given only for 084 and 087 numbers with warn not Off; VALID gives a
		// green confirmation; every other outcome stays silent. This method only sets the fields,
		// and finishReceiver does the showing.
		switch (weQ4UUsed) {
			case NOTUSED:
				MLog.info("Not used.");
				break;
			case DIALLED_WEQ4U:
				MLog.info("Dialled weq4u.");
				break;
			case ALREADY_CHECKING:
			case OPENREQUEST:
				MLog.info("Already checking or already open request.");
				break;
			case ERROR_NULL:
				MLog.info("No dial number or phone number?");
				break;
			case TIMEDOUT:
				if (!(phoneNumber.startsWith("084") || phoneNumber.startsWith("087")) || "Off".equals(warn)) {
					MLog.info("Warnings disabled.");
					return;
				}

				toastBG = Toaster.RED;
				toastMessage = "Poor internet connection.";
				doToast = true;
				break;
			case NOTINDB:
				if (!(phoneNumber.startsWith("084") || phoneNumber.startsWith("087")) || "Off".equals(warn)) {
					MLog.info("Warnings on 084 and 087 disabled.");
					return;
				}

				toastBG = Toaster.RED;
				toastMessage = "Number not in database.";
				doToast = true;
				break;
			case INVALID:
				if (!(phoneNumber.startsWith("084") || phoneNumber.startsWith("087")) || "Off".equals(warn)) {
					MLog.info("Warnings disabled.");
					return;
				}

				toastBG = Toaster.RED;
				toastMessage = "Number invalid";
				doToast = true;
				break;
			case VALID:
				if ("Off".equals(getPreference(context, "confirm"))) {
					MLog.info("Confirmations disabled by user.");
					return;
				}

				toastBG = Toaster.GREEN;
				// The confirmation names the stored dial number the call was redirected to.
				toastMessage = AutoUse.getConfirmMessage(context, getPreference(context, "dialNumber"));
				doToast = true;

				break;
			case ERROR_UNKNOWN:
				if (!(phoneNumber.startsWith("084") || phoneNumber.startsWith("087")) || "Off".equals(warn)) {
					MLog.info("Warnings disabled.");
					return;
				}

				toastBG = Toaster.RED;
				toastMessage = "Networking error.";
				doToast = true;
				break;
			case DISABLED:
				if (!(phoneNumber.startsWith("084") || phoneNumber.startsWith("087")) || "Off".equals(warn)) {
					MLog.info("Warnings on 084 and 087 disabled OR not 084/087");
					return;
				}

				toastBG = Toaster.RED;
				toastMessage = "Auto Use is disabled.";
				doToast = true;
				break;
			case DISABLED_BUSINESS:
				MLog.info("Auto Use disabled on business. Returning.");
				return;
			case DISABLED_FREEPHONE:
				MLog.info("Auto Use disabled on freephone. Returning.");
				return;
			case DISABLED_PREMIUM:
				MLog.info("Auto Use disabled on premium. Returning.");
				return;
		}
	}

	/**
	 * The wait is maxDuration minus the time already spent since go(). For example, go() at 1000
	 * ms and start at 1200 ms gives a 4300 ms wait. A timeout is logged and the method returns
	 * while the task's thread may still be running.
	 */
	public void runAndWait(Intent intent) {
		long start = System.currentTimeMillis();
		MLog.info("inner task resultData before is " + conditionalGetResultData());

		innerTask = new RunInnerTask();
		innerTask.context = context;
		innerTask.intent = intent;
		// The task's own deadline is start plus maxDuration, which bounds the socket timeouts
		// inside onReceiveInner.
		innerTask.when = start + maxDuration;
		MLog.info("Running inner task " + lastCallMade);
		try {
			innerTask.execute(new Void[0]);
			MLog.info("Execute has returned.");
			if (lastCallMade > -1) {
				MLog.info("Time remaining " + (maxDuration - (start - lastCallMade)));
				innerTask.get(maxDuration - (start - lastCallMade), TimeUnit.MILLISECONDS);
			} else
				innerTask.get(maxDuration, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			MLog.info("Exception doing asynchronous get inner task", e);
		}

	}

	/**
	 * Set by runAndWait and cleared in onPostExecute.
	 */
	RunInnerTask innerTask = null;

	/**
	 * Runs onReceiveInner off the receiver's thread with the deadline that runAndWait computed.
	 */
	private class RunInnerTask extends AsyncTask<Void, Void, Void> {
		Context context;
		Intent intent;
		long when;

		@Override
		protected Void doInBackground(Void... params) {
			MLog.info("inner task doInBackground");
			onReceiveInner(context, intent, when);
			MLog.info("inner task done doInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			MLog.info("inner task postExecute");
			innerTask = null;
		}
	}

	/**
	 * Posts the toast to the main looper after 10 ms. The first toast ever also schedules a hint 3
	 * seconds later and sets firstToast so that the hint appears only once.
	 */
	public void toast(Context context, String msg, int bg, int pos) {
		final Handler handler = new Handler(Looper.getMainLooper());
		Toaster tr = new Toaster();
		tr.context = context;
		tr.message = msg;
		tr.bg = bg;
		tr.pos = pos;
		handler.postDelayed(tr, 10);

		if ("DEFAULT_VALUE".equals(getPreference(context, "firstToast"))) {
			Toaster tr2 = new Toaster();
			tr2.context = context;
			tr2.bg = Toaster.NEUTRAL;
			tr2.pos = Toaster.DEFAULT;
			tr2.message = "Edit messaging with Auto Use checkbox.";
			handler.postDelayed(tr2, 3000);
			setPreference(context, "firstToast", "Done.");
		}
	}


	/**
	 * Re-entry guard for onReceiveInner, shared by all instances.
	 */
	static boolean checking = false;
	/**
	 * The socket to the server, shared statically. It is closed in onReceiveInner's finally block
	 * and read by write() and isConnected().
	 */
	static Socket sock = null;

	/**
	 * Checks the dialled number with the WeQ4U server and, if it is valid,
	 * redirects the call to the WeQ4U dial number.
	 */
	public void onReceiveInner(Context context, Intent intent, long deadline) {

		// Clears the writer so write() builds a new one on this call's socket.
		pw = null;
		long start = System.currentTimeMillis();
		this.context = context;
		if (context == null) {
			return;
		}
		// An empty value means Auto Use is off. Otherwise it must contain "Free", "Prem" or "Bus"
		// to enable that category; for example "FreeBus" makes an 084 number return with
		// DISABLED_PREMIUM.
		String autoUse = PreferenceHelper.getAutoUse(context);
		MLog.info("Auto Use is " + autoUse);
		if ("".equals(autoUse)) {
			weQ4UUsed = DISABLED;
			MLog.info("Auto use is disabled.");
			return;
		}


		String number;

		if (intent != null) {
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else {
			number = rds.getResultData().replaceAll("tel:", "");
		}

		MLog.info("Intercepted phone number: " + number);

		// Same normalisation as go(), applied to the raw number again.
		number = processPhoneNumber(number);
		number = trimInput(number);
		MLog.info("Processed phone number is " + number);

		// Only domestic phone numbers and emergency numbers are handled
		if (!(number.startsWith("01") || number.startsWith("02") || number.startsWith("08") || number.equals(EMERGENCY_NUMBER) || isEmergencyNumber)) {
			MLog.info("Not a WeQ4U number.");
			return;
		}

		if (autoUse.indexOf("Free") == -1 && number.startsWith("080")) {
			MLog.info("Auto use is disabled on Freephone");
			weQ4UUsed = DISABLED_FREEPHONE;
			return;
		} else if (autoUse.indexOf("Prem") == -1 && (number.startsWith("084") || number.startsWith("087"))) {
			weQ4UUsed = DISABLED_PREMIUM;
			return;
		} else if (autoUse.indexOf("Bus") == -1 && (number.startsWith("01") || number.startsWith("02"))) {
			weQ4UUsed = DISABLED_BUSINESS;
			return;
		}

		// Mark the server result as checking
		setServerResult(context, 1);

		String dialNumber = getPreference(context, "dialNumber");

		try {
			// A second check while one is in progress cancels its own call with null data and
			// records ALREADY_CHECKING.
			if (checking) {
				MLog.info("Already in check");
				weQ4UUsed = ALREADY_CHECKING;
				conditionalSetResultData(null);
				return;
			}
			checking = true;

			MLog.info("Dial number is " + dialNumber);

			// Dial number not yet set up.
			if (dialNumber == null) {
				weQ4UUsed = ERROR_NULL;
				return;
			}

			if (number == null) {
				weQ4UUsed = ERROR_NULL;
				return;
			}

			MLog.info("Checking with server through new connection");
			MLog.info("My Number is " + getPreference(context, "myNumber"));
			MLog.info("Continuing");

			try {
				int portInt;
				// Stored port and host are used when present; otherwise the defaults come from
				// WeQ4UActivity.
				if ("DEFAULT_VALUE".equals(getPreference(context, "port"))) {
					portInt = WeQ4UActivity.getPort(context);
				} else {
					portInt = Integer.parseInt(getPreference(context, "port"));
				}
				String hostStr = getPreference(context, "host");
				if ("DEFAULT_VALUE".equals(hostStr))
					hostStr = WeQ4UActivity.getHost(context);
				MLog.info("Opening connection to " + hostStr + ":" + portInt);
				if (Settings.useSSL)
					sock = SecureConnection.createSocket(context);
				else
					sock = new Socket();
				MLog.info("Sock is " + sock);

				// Ensure timeout occurs at whatever is the deadline
				long remaining = deadline - System.currentTimeMillis();
				if (remaining < 0) {
					MLog.info("Timed out!");
					weQ4UUsed = TIMEDOUT;
					return;
				}
				// The same remaining time bounds both connect and each read. For example, a
				// deadline of 5700 ms at 5200 ms leaves 500 ms.
				sock.setSoTimeout((int) remaining);
				MLog.info("Set timeout on " + sock);

				try {
					MLog.info("Connecting Now..." + hostStr + " " + portInt);
					sock.connect(new InetSocketAddress(hostStr, portInt), (int) remaining);
					MLog.info("Connected.");
				} catch (UnknownHostException uhe) {
					// On a name lookup failure, the last address that connected is used with the
					// default port. If the deadline has already passed, the method returns with
					// weQ4UUsed unchanged.
					MLog.error("Connect to " + hostStr + " throws UnknownHostException.  Falling back to " + HardcodedIPHelper.getHardCodedIP(context));
					if (Settings.useSSL)
						sock = SecureConnection.createSocket(context);
					else
						sock = new Socket();
					remaining = deadline - System.currentTimeMillis();
					if (remaining < 0) {
						MLog.info("Timed out!");
						return;
					}
					sock.setSoTimeout((int) remaining);
					sock.connect(new InetSocketAddress(HardcodedIPHelper.getHardCodedIP(context), WeQ4UActivity.getPort(context)), (int) remaining);
				}

				// Remembers the connected address so it can serve as the fallback on a later
				// lookup failure.
				HardcodedIPHelper.setHardCodedIP(context, sock.getInetAddress().getHostAddress());

				MLog.info("Socket connected: " + sock.isConnected());
				GeneralLineReader br = new GeneralLineReader(new InputStreamReader(sock.getInputStream()));
				// Replies end with a NUL character, matching the NUL that write() appends.
				br.setInputTerminator("\0");

				String reply = null;

				// Sends a QUICKCHECK hello carrying the normalised number.
				write(CommsActivity.makeHello(context, "Hello", "QUICKCHECK", number));

				remaining = deadline - System.currentTimeMillis();
				if (remaining < 0) {
					// Tells the server the deadline has passed, then keeps the original call.
					tooSlow();
					return;
				}

				sock.setSoTimeout((int) remaining);
				reply = br.readLine();
				MLog.info("Got " + reply);
				// A false result covers a dial to the service itself, invalid, notindb, open
				// request, shutdown and parse errors, and in each case the original call stands.
				if (!process(context, reply, number)) {
					MLog.info("Told to ignore.");
					return;
				}

				// Because running is true, -22 is read back from the map that process() just
				// wrote.
				if (getServerResult(context) == -22) {

					// Double check not timed out.

					if (System.currentTimeMillis() > deadline) {
						tooSlow();
						return;
					}

					setPreference("lastDialled", WeQ4UActivity.getDialNumber(context));
					setPreference("lastDialledAccessNumber", WeQ4UActivity.getDialNumber(context));
					// Informs the server over the same socket that the call is being sent to the
					// dial number.
					write(CommsActivity.makeMessage("calling", "dialnumber", WeQ4UActivity.getDialNumber(context)));
					long now = System.currentTimeMillis();
					MLog.info("Creating pendingHistory record for " + number + " on " + WeQ4UActivity.getDialNumber(context) + " at " + new Date(now));
					setPreference(context, "lastNumber", number);
					setPreference(context, "lastNumberWhen", "" + System.currentTimeMillis());

					MLog.info("Number is valid MATT2 - directing to WeQ4U");
					setPreference("lastDialledAccessNumber", WeQ4UActivity.getDialNumber(context));

					// CALL_PHONE is checked at runtime; starting an activity from a non-activity
					// context needs FLAG_ACTIVITY_NEW_TASK.
					if (callMethod == 1) {
						MLog.info("Using old callmethod");
						Uri uri = Uri.fromParts("tel", WeQ4UActivity.getDialNumber(context), null);
						Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						boolean placed = false;
						try {
							int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
								context.startActivity(callIntent);
								placed = true;
							}
						} catch (Exception e) {
							MLog.error("Could not place the call, redirecting instead", e);
						}
						// cancel intent once our own call is placed, else redirect it as the new callmethod does
						conditionalSetResultData(placed ? null : WeQ4UActivity.getDialNumber(context));
					} else {
						MLog.info("Using new callmethod");
						conditionalSetResultData(WeQ4UActivity.getDialNumber(context));
					}

					// A failure to start the service is reported to the server before the socket
					// closes.
					try {
						MLog.info("Checking Service");
						WeQ4UService.startServiceWithCheck(context, WeQ4UService.class);
					} catch (Exception e) {
						MLog.info("Exception starting service " + e.getMessage());
						write(CommsActivity.makeMessage("serviceException", "message", e.getMessage()));
					}

					WeQ4UService.onMakingCall();

					WeQ4UModel.setFlowState(-2);
					return;
				} else {
					MLog.info("Number is not valid or comms error - ignoring");
					return;
				}
			} catch (SocketTimeoutException ste) {
				// Raised by connect or readLine when the derived timeout expires.
				weQ4UUsed = TIMEDOUT;
				MLog.info("Socket has timed out.");
				try {
					tooSlow();
				} catch (Exception e) {
					MLog.info("Error writing tooslow: " + e.getMessage());
				}
			} catch (HostChangedException hce) {
				// Closes the old socket and clears checking so the recursive retry is not refused
				// as a duplicate; the retry keeps the same deadline.
				MLog.info("Host/port changed. Restarting.");
				if (sock != null) {
					try {
						sock.close();
					} catch (Exception e) {
						MLog.error("Error closing socket: ", e);
					}
				}
				sock = null;
				MLog.info("Retrying with new host.");
				checking = false;
				onReceiveInner(context, intent, deadline);
			} catch (Exception e) {
				// Any other failure, such as a bad port number or a stream error, is recorded as a
				// networking error.
				weQ4UUsed = ERROR_UNKNOWN;
				MLog.error("Exception while opening comms: ", e);
			} finally {
				if (sock != null) {
					try {
						sock.close();
					} catch (Exception e2) {
						MLog.error("Error closing socket: ", e2);
					}
				}
			}

		} finally {
			checking = false;
		}
	}

	private boolean isConnected() {
		if (sock == null)
			return false;
		if (sock.isClosed()) {
			return false;
		}
		return sock.isConnected();
	}

	/**
	 * Synchronized on the instance. Every message ends with NUL, and failures close the socket
	 * instead of throwing, so callers see no exception.
	 */
	synchronized void write(String msg) {
		try {
			if (!isConnected())
				throw new IOException("Not Connected");
			if (pw == null) {
				pw = new PrintWriter(sock.getOutputStream());
			}
			MLog.info("Writing " + msg);
			pw.write(msg + "\0");
			pw.flush();

		} catch (Exception e) {
			MLog.error("Exception while writing "+msg, e);
			try {
				if (sock != null)
					sock.close();
			} catch (Exception x) {
				MLog.error("Exception while closing socket ", x);
			}
		}
	}

	private boolean haveNetworkConnection() {
		return true;
	}

	/**
	 * Sends a tooslow message on the current socket.
	 */
	private void tooSlow() {
		String msg = CommsActivity.makeMessage("tooslow");
		write(msg);
	}

	@Override
	public String getPreference(String key) {
		return getPreference(context, key);
	}

	@Override
	public void setPreference(String key, String value) {
		setPreference(context, key, value);
	}

	/**
	 * An absent value reads as 1, the "checking" mark; a stored value that is not a number throws
	 * NumberFormatException.
	 */
	public static int getServerResult(Context context) {
		String out = getPreference(context, "callReceiverServerResult");
		if ("DEFAULT_VALUE".equals(out))
			return 1;
		else
			return Integer.parseInt(out);
	}

	/*
	 * Set the result of the server connection for the proxy
	 */
	public static void setServerResult(Context context, int result) {
		// Going through instance also updates the in-memory map while a call is running; without
		// an instance, it writes through PreferenceHelper.
		if (instance != null) {
			instance.setPreference(context, "callReceiverServerResult", "" + result);
		} else {
			PreferenceHelper.setPreference(context, "callReceiverServerResult", "" + result);
		}
	}

	/**
	 * Stored as the text "true" or "false".
	 */
	public void setRelaunchOnDisconnect(boolean relaunch) {
		setPreference("relaunchOnDisconnect", "" + relaunch);
	}

	/**
	 * Thrown by process() on a hostport preference and caught in onReceiveInner, which reconnects
	 * to the new host.
	 */
	class HostChangedException extends Exception {
	}

}
