/*
 * Keeps the stored settings consistent when the app starts or its settings change, reading and
 * writing every value through the wrapped PreferenceSetter, except for a few writes that go
 * straight to SharedPreferences through PreferenceHelper. checkPreferences is the entry point. It
 * first reconciles the user's own phone number with the one the device reports. Then, under a
 * shared lock, it compares the stored app version with Settings.appVersion and runs the install or
 * upgrade path when they differ, which reseeds the user-facing HTML message texts. The string
 * "DEFAULT_VALUE" marks a setting that has never been set throughout.
 */
package com.evdelix.preference;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.evdelix.Settings;
import com.evdelix.util.MLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that defaults are set where necessary for all preferences, and does other preference related checks at program initialisation time, and 
 * on preference update.
 */
public class PreferenceChecker implements PreferenceSetter {
	/**
	 * One static lock shared by every instance, so two checkers never run the version and upgrade
	 * steps at the same time; being a string literal, it is the same interned object wherever that
	 * literal appears.
	 */
	static String synchObj = "Waiting on me";

	
	
	/**
	 * Backing store that every getPreference and setPreference call on this class is forwarded to.
	 */
	PreferenceSetter setter;
	
	/**
	 * The checker holds no settings of its own; all reads and writes go to the given setter.
	 */
	public PreferenceChecker(PreferenceSetter setter) {
		this.setter = setter; 
	}
	
	/**
	 * Compare the number reported by the system with the stored myNumber.
	 * If no number is stored yet, mark it unverified and store the system number (if any).
	 * If the system number equals myNumber, clear altMyNumber.
	 * Otherwise store the system number (if any) as altMyNumber.
	 * @param context
	 */
	private void doMyNumber(Context context) { 
		// Null when the device reports nothing usable, e.g. a non-mobile number or a missing
		// permission, so each branch below guards its writes against null.
		String systemMyNumber = getMySystemPhoneNumber(context);
		
		String myNumber = getPreference("myNumber");
		String verified = getPreference("numberVerified");
		MLog.info("Verified: " + verified);
		
		// First run: the number is still unverified, and the device number becomes the stored
		// number when there is one.
		if ("DEFAULT_VALUE".equals(myNumber)) {
			setPreference("numberVerified", "false");
			if (systemMyNumber != null) setPreference("myNumber", systemMyNumber);
			
			return;
		}

		// A null system number never equals a stored one, so it falls to the else branch and
		// nothing is written.
		if (myNumber.equals(systemMyNumber)) {
			// Only an unset flag is forced to "false"; a flag already verified stays as it is.
			if ("DEFAULT_VALUE".equals(verified)) {
				setPreference("numberVerified", "false");
			} 
			setPreference("altMyNumber", "DEFAULT_VALUE");		
		} else {
			// A differing device number is kept aside as the alternative and never replaces the
			// stored number.
			if (systemMyNumber != null) setPreference("altMyNumber", systemMyNumber); 
		}
	}

	/**
	 * Writes directly to SharedPreferences rather than through the setter, and runs on every
	 * install or upgrade, so these texts replace whatever was stored before.
	 */
	private void setAdPreferences(Context context) { 
		PreferenceHelper.setPreference(context, "adText", "In business? Answer ALL your callers, without the wait - see queuehelper.example/business");
		PreferenceHelper.setPreference(context, "adText1", "In business? Take your answer rate over 99% with our business solution.  At least 300% return on investment GUARANTEED" );
		PreferenceHelper.setPreference(context, "adText2", "In business? Eliminate complaints about queueing and drive caller satisfaction through the roof at queuehelper.example/business");
		PreferenceHelper.setPreference(context, "adText3", "In business? Simplify shift patterns, keep your agents happy and retain your staff with queuehelper.example/business");
		PreferenceHelper.setPreference(context, "adText4", "In business? Speak to ALL your callers, increase sales and keep them buying again and again at queuehelper.example/business");

	}

	/**
	 * Resets scale, ad and video preferences, then runs the install or upgrade steps for the previous version.
	 * @param oldVersion the previously stored app version
	 * @param context
	 * @return true if an upgrade other than the one for the oldest preference versions was run
	 */
	private boolean onUpgradeOrInstall(String oldVersion, Context context) {
		MLog.info("OnUpgradeOrInstall");
		// The old scale is saved before it is reset; reversing these two lines would lose it.
		setPreference("oldScaleFact", getPreference("scaleFact"));

		setPreference("scaleFact", "DEFAULT_VALUE");
		
		setAdPreferences(context);
		setVideoPreferences();
		
		// A stored app version means an earlier build ran, so the upgrade path gets that version
		// string directly.
		if (oldVersion != null && !"DEFAULT_VALUE".equals(oldVersion)) {
			onUpgrade(oldVersion, context);
			return true;
		}
		
		// With no app version stored, prefsVersion tells a clean install apart from data left by
		// builds that stored only that key.
		String prefsVersion = getPreference("prefsVersion");
		if ("DEFAULT_VALUE".equals(prefsVersion)) {
			onInstall(context);
			return false;
		}
		
		// prefsVersion "0.0.1" to "0.0.4" map to "0.1.8", which in onUpgrade only reseeds all
		// texts and returns false.
		if ("0.0.1".equals(prefsVersion)) {
			onUpgrade("0.1.8", context);
			return false;
		} 
		if ("0.0.2".equals(prefsVersion)) {
			onUpgrade("0.1.8", context);
			return false;
		}
		if ("0.0.3".equals(prefsVersion)) {
			onUpgrade("0.1.8", context);
			return false;
		} 
		if ("0.0.4".equals(prefsVersion)) {
			onUpgrade("0.1.8", context);
			return false;
		} 
		// "0.0.5", "0.0.6" and any unlisted prefsVersion take the "0.2.0" path, which also
		// rewrites the auto-use texts.
		if ("0.0.5".equals(prefsVersion)) {
			onUpgrade("0.2.0", context);
			return true;
		} 
		if ("0.0.6".equals(prefsVersion)) {
			onUpgrade("0.2.0", context);
			return true;
		} 
		onUpgrade("0.2.0", context);
		return true;
	}

	/**
	 * Apart from "0.1.8", which only reseeds and returns, every version rewrites the auto-use
	 * texts and prefsVersion unless it is exactly "0.2.1", then reseeds all texts.
	 */
	private void onUpgrade(String oldVersion, Context context) {
		MLog.info("Upgrade from " + oldVersion);

		if ("0.1.8".equals(oldVersion)) {
			initPreferences(context);
			return;
		}

		// "0.2.0" also passes the check below, so for it these two writes happen twice.
		if ("0.2.0".equals(oldVersion)) {
			setAutoUsePreferences();
			setPreference("prefsVersion", Settings.defaultPrefsVersion);
		}

		if (!"0.2.1".equals(oldVersion)) {
			MLog.info("Removing 03 from autoUse preferences.");
			setAutoUsePreferences();
			setPreference("prefsVersion", Settings.defaultPrefsVersion);
		}

		initPreferences(context); 
		
		if (!Settings.defaultHasAds) {
			setPreference("NoAds", "false");
		}
		
	}

	/**
	 * Each fault text ends with the current initMessage, so initMessage must already hold its
	 * final text when this runs.
	 */
	private void doFaultPreferences() {
		
		setPreference("busyMessage", "<b>Sorry, we have a BUSY/ENGAGED signal from the call centre.</b> To start another call: " + getPreference("initMessage"));
		setPreference("noAnswerMessage", "<b>Sorry, there\'s no answer from the call centre.</b> To start another call: " + getPreference("initMessage"));
		setPreference("congestionMessage", "<b>Sorry, we\'re getting CONGESTION/DISCONNECTED on that number.</b> To start another call: " + getPreference("initMessage")); 
 
		
	}

	/**
	 * A clean install seeds exactly what an upgrade from "0.1.8" seeds, plus the NoAds flag.
	 */
	private void onInstall(Context context) {
		MLog.info("Clean install.");
		initPreferences(context);
		if (!Settings.defaultHasAds) {
			setPreference("NoAds", "false");
		}
	}

	/**
	 * Perform semantic checks on preferences, and set defaults as needed.
	 * @param context
	 */
	public void checkPreferences(Context context) {
		MLog.info("Checking preferences.");
		// Runs outside the lock, so the phone number check is not serialised with other checkers.
		doMyNumber(context);
		synchronized(synchObj) {
			// In debug builds this clears prefsVersion, so a run with no stored app version takes
			// the clean-install branch.
			if (Settings.isPrefsDebug) setPreference("prefsVersion", "DEFAULT_VALUE"); 
			String oldVersion = getPreference("appVersion");
			// An unset appVersion ("DEFAULT_VALUE") never equals the real version, so a first run
			// also enters here.
			if (!Settings.appVersion.equals(oldVersion)) {
				onUpgradeOrInstall(oldVersion, context);
				// The new version is recorded only after the upgrade steps finish, so an exception
				// in them leaves the old version and the steps run again next time.
				setPreference("appVersion", Settings.appVersion);
			}
			// This key is written last by initSorry, so an unset value means the message texts
			// were never seeded.
			if ("DEFAULT_VALUE".equals(getPreference("invalidMessageNo08LoRate"))) {
				initSorry(context);
			}
		}
		// Runs on every check, so the video texts are always restored to these values.
		setVideoPreferences();
	}
	
	/**
	 * Returns the device's own mobile number in national 11-digit form starting "07", or null when
	 * the number is unavailable or fails the checks below.
	 */
	private String getMySystemPhoneNumber(Context context) {
		if (Settings.isMyNumberAlwaysNull) return null;
		
		String no = null;
		
		// Above API 29 the number comes from the active subscriptions, and both phone-state and
		// phone-number permissions are needed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			MLog.info("Getting subscriptionmanager");
			SubscriptionManager subscriptionManager =
					(SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			try {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) { 
					List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
					MLog.info("List " + infoList);
					// When several SIMs report a number, the last non-blank one in the list wins.
					for (SubscriptionInfo subInfo : infoList) {
						String candidate = subInfo.getNumber();
						MLog.info("Candidate number " + candidate);
						if (candidate != null && !candidate.trim().isEmpty()) {
							no = candidate;
						}
					}
				} else {
					MLog.info("No permission");
				}
			} catch (Exception e) {
				MLog.error("Exception getting phone number 1", e);
			}
		} else {
			// On API 29 and lower the line-1 number from TelephonyManager is read, which needs
			// only the phone-state permission.
			try {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					MLog.info("Getting telephony manager");
					TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
					no = tMgr.getLine1Number();
				} else {
					MLog.info("No permission 2");
				}
			} catch (Exception e) {
				MLog.error("Exception getting phone number 2", e);
			}
		}
		
		MLog.info("System returns my number " + no);
		
		// An empty or missing number ends here, before the digit handling.
		if (no == null || "".equals(no)) return null;
		
		// For example, "+44 7123 456789" becomes "447123456789", then "7123456789", and is later
		// returned as "07123456789".
		try {
			// Might be +44
			no = stripNonNumeric(no);
			if (no.startsWith("44")) {
				no = no.substring(2);
			}
			if (no.startsWith("0")) {
				no = no.substring(1);
			}
		} catch (Exception e) { }
		
		// Once the country code and trunk zero are removed, only numbers starting 7 with 9 or 10
		// digits are accepted; an all-symbol input leaves "" and fails here.
		if (!no.startsWith("7")) return null;
		if (no.length() < 9) return null;
		if (no.length() > 10) return null;
		
		// Puts back the single leading zero, so the stored form matches a number entered by hand.
		no = "0" + no;
		
		MLog.info("Processed number " + no);		
		
		return no;
	}			
	

	
	/**
	 * Returns the digits of the input in their original order with everything else dropped, e.g.
	 * "+44 (0)7-1" gives "44071"; input with no digits gives "".
	 */
	public static String stripNonNumeric (String test) {
	    String
	        myNumbers = "",
	        validNumbers = "["+ "\\"+ "d]";
	    Pattern
	        myPattern = Pattern.compile(validNumbers);
	    Matcher
	        matcher = myPattern.matcher(test);
	    // Keep only the digits, in order
	    while (matcher.find())
	    {
	        char c = matcher.group().charAt(0);
	        myNumbers += c;
	    }
	    return myNumbers;
	}




	/**
	 * Sets the dial-in number, port and invalid-number texts; the last key it writes doubles as
	 * the marker that checkPreferences tests.
	 */
	private void initSorry(Context context) { 

		setPreference("mainDialNumber", "03309990000");
		setPreference("port", "4576");
		setPreference("invalidMessage", "Sorry, the number you entered is not valid for our service.  Numbers should be 10 or 11 digits long and start with 01, 02, 03 or 08.<br><br>To call the number you entered:<br><br>You can SAVE MONEY by using 08LoRate on this call!!! :-)");
		setPreference("notindbMessage", "Sorry, the number you entered is not in our database. "
				+ " You can use WeQ4U to access hundreds of thousands of UK companies and numbers, but not that one :-("
				+ "<br><br>To call the number you entered:<br><br>You can SAVE MONEY by using 08LoRate on this call!!! :-)");
		setPreference("mobileMessage", "Or, if you want to pay more, you can also call direct through your mobile provider:"); 
		setPreference("invalidMessageNo08LoRate", "Sorry, the number you entered is not valid for our service.  Numbers should be 10 or 11 digits long and start with 01, 02, 03 or 08.<br><br>To try a different number: Enter the number you wish to reach above, hit 'Start Call', and we'll connect you.<br><br><b>If you get stuck in a queue, press 9*</b> on the phone keypad and we queue for you.");
		setPreference("notindbMessageNo08LoRate", "Sorry, the number you entered is not in our database. "
				+ " You can use WeQ4U to access hundreds of thousands of UK companies and numbers, but not that one :-(."
				+ "<br><br>To try a different number: Enter the number you wish to reach above, hit 'Start Call', and we'll connect you.<br><br><b>If you get stuck in a queue, press 9*</b> on the phone keypad and we queue for you.");
	}

	/**
	 * Reseeds every user-facing message; several texts are built from ones set earlier in this
	 * method, so the order of these writes matters.
	 */
	private void initPreferences(Context context) {
		initSorry(context);
		if (!Settings.defaultHasAds) {
			setPreference("NoAds", "false");
		}
		// Empty strings, not "DEFAULT_VALUE", so these read as set but blank.
		setPreference("upgradeText", ""); 
		setPreference("xtraText", "");
		// Turns a legacy auto-use value such as "on" or "all" into the current form and writes it
		// straight to SharedPreferences.
		PreferenceHelper.setPreference(context, "autoUse", PreferenceHelper.getAutoUse(context));
		setPreference("adText", "In business? Answer ALL your callers, without the wait, for FREE! queuehelper.example/business");
		setPreference("enterMessage",  "Enter the number you wish to reach above, hit 'Call', and we'll connect you.<br><br"
							+ "><b>If you get stuck in a queue, press 9*</b> on the phone keypad, or <b>re-open this app</b> and we queue for you." );

		// Built from enterMessage, which must be written first.
		setPreference("initMessage", getPreference("enterMessage")  
							 +  "<br><br>When the agent answers, you will be reconnected automatically." 
							+ "<br><br>Calls through WeQ4U are included in your standard minutes, saving you around 45p per minute on your 084 and 087 calls. "
							+ "Plus, you don't use up any mobile minutes while we queue for you. How good is that!");
		// Called only to make sure a client ID exists; its return value is not needed here.
		PreferenceHelper.getClientID(context);
		setPreference("launchedMessage",
				"Yup that's a good one :-) Calling for you now."
						+ "<br><br><b>Remember, if you get stuck in a queue just press 9* on your phone keypad.</b>");

		// Reads the initMessage just written, as does doFaultPreferences below.
		setPreference("endedMessage", "<b>Thank you for using WeQ4U!</b> To start another call: " + getPreference("initMessage"));

		setPreference("pendingMessage", "OK we've found your call - thank you - connecting you to the call centre now :-)");

		setPreference("onOutboundMessage", 
				"You're connected to the call centre :-)"
						+ "<br><br>If you get stuck in a queue, you can <i><b>EITHER</b></i>"
						+ "<br><br>Return to the call, select Keypad, and press 9*"
						+ "<br><br><i><b>OR</b></i>"
						+ "<br><br>Press the button below, and We Queue For You.");

		setPreference("waitingOffHoldMessage", "OK Great! We're queueing for you, and will reconnect you automatically when an agent has answered :-)"
						+ "<br><br><b>KEEP YOUR PHONE HANDY</b>"
						+ "<br><br><i>Don't</i> put it in your pocket, or turn it off, please. You must continue to have this app open to be connected automatically."
						+ "<br><br>You are NOT using up any of your mobile minutes while we queue for you.");

		
		setPreference("agentAnsweredMessage", "Looks like we got an answer! :-)");
		setPreference("callerBackMessage", "Thanks for calling back in - connecting you now :-)");
		setPreference("bridgedMessage", "You're speaking to the agent :-)");

		doFaultPreferences(); 
		setPreference("disconnectedWhileWaiting",
				 "<b>We've lost the internet connection to the WeQ4U Server!</b> This means we can't automatically reconnect you to the agent when the agent answers :-(</i><br><br>"
						+ "<b><i>INSTEAD</i></b>, when the agent answers, your phone will <i>RING TWICE</i>. <b><i>DON'T PICK IT UP</i></b>. "
						+ "Wait for it to <i>stop</i> ringing, and then hit \'Call WeQ4U Now\' and we'll connect you straight away."
						+ "<br><br>We'll continue to try and re-establish the connection - can you move somewhere with a better signal please?");

		setPreference("disconnectedOther", 
				 "<b>WeQ4U can't establish an internet connection to the WeQ4U server.</b><br><br>"
						+ "<i>You can still use the WeQ4U service</i> - just hit \'Call WeQ4U Now\' above, and then enter the number you wish to reach when prompted."
						+ "<br><br>We'll continue to try and re-establish the connection - can you move somewhere with a better signal please?");
		

		setPreference("disconnectedEnded",
				"<b>WeQ4U can't establish an internet connection to the WeQ4U server.</b><br><br>"
						+ "<i>If you are waiting for an agent to answer, this means we can't automatically reconnect you when the agent answers :-(</i><br><br>"
						+ "<b><i>INSTEAD</i></b>, when the agent answers, your phone will <i>RING TWICE</i>. <b><i>DON'T PICK IT UP</i></b>. "
						+ "Wait for it to <i>stop</i> ringing, and then hit \'Call WeQ4U Now\' and we'll connect you straight away."
						+ "<br><br>If you're not waiting for an agent, hit \'Call WeQ4U Now\' to start a new call."
						+ "<br><br>We'll continue to try and re-establish the connection - can you move somewhere with a better signal please?");

		// Ends with enterMessage, not initMessage, so the extra paragraphs are left out.
		setPreference("agentHungUpMessage", "<b>The Call Centre has hung up on us! How rude!</b><br><br>To start another call: " + getPreference("enterMessage"));
		setPreference("buttonCall", "Call WeQ4U Now");
		setPreference("host", "www.queuehelper.example");
		setPreference("port", "4576");
		
		setPreference("myNumberMessage", "Setting up WeQ4U: " +
				" Please enter <b><i>YOUR OWN MOBILE TELEPHONE NUMBER</i></b> above (11 digits, starting with 07)." +
				"<br><br>We need this information in order to match your WeQ4U calls to this handset when you use the service.  " +
				"Please touch the text input field above, and hit Next when you have finished entering in <i>YOUR OWN PHONE NUMBER</i>.<br><br>You only need to enter this once, the first time you use WeQ4U.  If you make a mistake, or change your number later, you can reset the stored number by reinstalling the WeQ4U app.<br><br>" +
				"<b>PRIVACY POLICY:</b> WeQ4U takes your privacy <i>very</i> seriously, and will not " + 
				"share your telephone number, or the numbers you have been calling with <i>ANYONE</i>.");

		setPreference("appType", "Regular");
		setPreference("checkingMessage", "Checking number now...");
		setPreference("agentAnswer", "We've found you an agent! Connecting you now!");
		// Stamps the settings with the version these texts belong to, which onUpgradeOrInstall
		// reads on a later run.
		setPreference("prefsVersion", Settings.defaultPrefsVersion);
		setPreference("dialNumber", "03309990000");

		setAutoUsePreferences();
		setVideoPreferences();
	}

	/**
	 * Overwrites the four video keys unconditionally; checkPreferences calls it on every run, and
	 * so does each install or upgrade.
	 */
	private void setVideoPreferences() {
		setPreference("videoURL", "https://www.youtube.com/embed/LvisYtUVvLA");
		setPreference("videoButtonText", "Save WeQ4U");
		setPreference("videoButtonURL", "https://queuehelper.example/crowdjustice");
		setPreference("videoMessage", "<span style=\"color: red;\"><b><i>STOP!</i></b></span><br><br>Help WeQ4U fight for justice!<br><br>Just 16 days left!");
	}

	/**
	 * Sets the labels and warning texts for the auto-use choices; it does not change the user's
	 * autoUse setting itself.
	 */
	private void setAutoUsePreferences() {
		setPreference("autoUseLabel", "Auto Use means that WeQ4U will automatically be used when you dial 08 numbers and selected business 01 and 02 numbers from Contacts, Call History or the Dial Pad, without having to open the WeQ4U app.<br><br>01 and 02 numbers that aren't Auto-Used, and all 03 numbers, can be used by opening the app."
				+ "<br><br>Auto Use requires an internet connection to work. Numbers starting 084 or 087 must also be in our database.");

		setPreference("radioAll", "Auto Use on All Valid Numbers");
		setPreference("radioNoFreephone", "Auto Use on All Valid Numbers Except Freephone (0800 and 0808)");
		
		setPreference("radioOff", "Turn Off Auto Use");
		setPreference("freephoneMessage", "Your mobile provider can no longer charge you for calls to 0800 and 0808 numbers (Freephone)."
				+ "<br><br>If you are on Pay As You Go, and pay by the minute for your 01/02/03 calls, then to save the most amount of money you might not want to use WeQ4U on your freephone calls any more, as WeQ4U calls are always routed through 03 numbers, and you would be charged when you use WeQ4U to call an 080 number."
				+ "<br><br>If you are on Contract and stay within your monthly minutes allowance, then using WeQ4U to call freephone numbers is effectively free for you anyway.  Continuing to use WeQ4U on freephone calls to avoid time spent queueing is therefore in your best interests.  Your Freephone calls also help keep the WeQ4U service free."
				+ "<br><br>So, if you are on Contract, please select Contract below, and WeQ4U will continue to be automatically used for your Freephone calls."
				+ "<br><br>If you are on Pay As You Go, then you may select PAYG below, and WeQ4U will no longer be automatically used for your Freephone calls.");

		 
		setPreference("businessMessage", "We can't understand why anyone would want to disable WeQ4U on business numbers." 
				+ "<br><br>If you are on Contract and stay within your monthly minutes allowance, then ALL WeQ4U calls are effectively FREE for you, including calls to business 01 and 02 numbers." 
				+ "<br><br>If you are on Pay As You Go and pay by the minute for all your calls, then WeQ4U calls are charged by your mobile provider at exactly the same rate as if you called the 01 or 02 number direct - that's the law." 
				+ "<br><br>So, using WeQ4U on Business 01 and 02 numbers does NOT cost anything extra.  You DO save minutes, hassle and time when you use the WeQ4U 9* feature to wait off hold on these numbers."
				+ "<br><br>If you disable Auto Use on business numbers, and forget to open the WeQ4U app to dial the number, and then find yourself stuck in a queue, you WON'T be able to use the 9* feature to wait off hold." 
				+ "<br><br>Instead you'll have to hang up, open the WeQ4U app and dial again in order to avoid the queue, wasting your minutes/money  on the initial call, and also wasting your time in the process, in addition to the extra frustration this will inevitably cause." 
				+ "<br><br>You can AVOID all that by leaving Auto Use with Business 01 and 02 numbers enabled (hit Cancel below). Your Business calls also help keep the WeQ4U service free."
				+ "<br><br>Are you sure you want to disable Auto Use on Business 01 and 02 numbers?");
		setPreference("premiumMessage", "Disabling WeQ4U Auto Use on Premium numbers is a seriously bad idea!<br><br>Mobile companies typically charge around 45p per minute when you call these numbers direct,"
				+ " without using WeQ4U.  When you call direct, these calls are NOT usually included in your contract minutes allowance, so that's an EXTRA charge on top of your normal mobile bill.<br><br>"
				+ "That works out to about \u00a32.60 PER CALL, on average!<br><br>"
				+ "When you use WeQ4U on Premium numbers, the calls come out of the monthly bundled minutes allowance that is included in your mobile phone Contract, so ALL WeQ4U calls are effectively FREE for you.<br><br>"
				+ "If you are on Pay As You Go and pay by the minute for all your calls, with no bundled minutes allowance, then your mobile provider charges you the low 01/02/03 rate "
				+ "when you use WeQ4U on these numbers, instead of the much higher rate they charge to call 084 and 87 direct, so you'll "
				+ "still save loads, so long as you leave Auto Use with Premium enabled.<br><br>Leaving Auto Use on Premium enabled is how WeQ4U users save the most money with this app.  To save money like a pro, hit CANCEL below."
				+ "<br><br>Your Premium calls also help keep the WeQ4U service free."
				
				+ "<br><br>Are you really sure you want to disable Auto Use on Premium (084 and 087) numbers? It's a seriously bad idea...");
		
		 

	}
	
	/**
	 * Delegates to the wrapped setter, so missing-key behaviour is whatever that setter does.
	 */
	@Override
	public String getPreference(String key) {
		return setter.getPreference(key);
	}
	 
	
	/**
	 * Delegates to the wrapped setter.
	 */
	@Override
	public void setPreference(String key, String value) {
		setter.setPreference(key, value);
	}

}
